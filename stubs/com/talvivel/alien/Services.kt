// Stand-ins for the alien feature module's reader classes (device SDK and hardware not available here);
// the behaviour is StandInReader's.
package com.talvivel.alien

import com.talvivel.standin.StandInReader

class RFIDService : StandInReader()
class BarcodeService : StandInReader()
