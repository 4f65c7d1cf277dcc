package com.example.msx.wxapi

import expo.modules.msxwechat.WechatEntryActivityBase

/** WeChat answers a login by starting this activity, `<app package>.wxapi.WXEntryActivity`. */
class WXEntryActivity : WechatEntryActivityBase()
