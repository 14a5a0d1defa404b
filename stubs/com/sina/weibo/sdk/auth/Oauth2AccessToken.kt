// Stand-in for the Weibo SDK's Oauth2AccessToken: the user id and access token from Weibo's auth.
package com.sina.weibo.sdk.auth

class Oauth2AccessToken(val uid: String, val accessToken: String)
