// Stand-in for Tencent COS SDK's TransferState (the states the upload stand-in reports).
package com.tencent.cos.xml.transfer

/**
 * The SDK's enum also has states such as PAUSED and CANCELED.
 */
enum class TransferState {
    WAITING,
    IN_PROGRESS,
    COMPLETED,
    FAILED
}
