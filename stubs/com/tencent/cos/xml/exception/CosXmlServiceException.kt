// Stand-in for Tencent COS SDK's CosXmlServiceException: the storage server refused the request.
package com.tencent.cos.xml.exception

class CosXmlServiceException(val errorMessage: String?) : Exception(errorMessage)
