// Stand-in for the zebra feature module's DataWedge barcode class (device SDK and hardware not
// available here); the behaviour is StandInReader's.
package com.talvivel.zebra.dw

import com.talvivel.standin.StandInReader

class BarcodeService : StandInReader()
