// Stand-in for Tencent COS SDK's CosXmlResult: accessUrl is the URL the stored object is served at.
package com.tencent.cos.xml.model

class CosXmlResult(val accessUrl: String?)
