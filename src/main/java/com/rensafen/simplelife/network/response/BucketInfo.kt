/*
 * Storage bucket name and region, kept as plain text from the response.
 */
package com.rensafen.simplelife.network.response

class BucketInfo: java.io.Serializable {
    var bucketName: String? = null
    var region: String? = null
}
