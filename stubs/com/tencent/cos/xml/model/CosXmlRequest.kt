// Stand-in for Tencent COS SDK's CosXmlRequest: the object upload being made.
package com.tencent.cos.xml.model

class CosXmlRequest(val cosPath: String, val srcPath: String)
