// Stand-in for Tencent COS SDK's TransferConfig: the upload stand-in always sends a file in one PUT,
// so the builder has no settings.
package com.tencent.cos.xml.transfer

class TransferConfig private constructor() {
    class Builder {
        fun build(): TransferConfig = TransferConfig()
    }
}
