// Stand-in for the Weibo SDK's UiError: a sign-in that did not succeed.
package com.sina.weibo.sdk.common

class UiError
