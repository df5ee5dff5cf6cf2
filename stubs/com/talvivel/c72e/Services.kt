// Stand-ins for the c72e feature module's reader classes (device SDK and hardware not available here);
// the behaviour is StandInReader's.
package com.talvivel.c72e

import com.talvivel.standin.StandInReader

class RFIDService : StandInReader()
class BarcodeService : StandInReader()
