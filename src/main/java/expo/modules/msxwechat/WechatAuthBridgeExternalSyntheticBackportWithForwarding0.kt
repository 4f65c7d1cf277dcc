package expo.modules.msxwechat
