// Stand-ins for the zebra feature module's reader classes (device SDK and hardware not available here);
// the behaviour is StandInReader's.
package com.talvivel.zebra

import com.talvivel.standin.StandInReader

class RFIDService : StandInReader()
class BarcodeService : StandInReader()
