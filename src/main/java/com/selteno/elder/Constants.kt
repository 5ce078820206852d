package com.selteno.elder

// EventBus maps: notificationKey names the event, the entry under the event's own key its payload.
const val notificationKey = "notificationKey"
const val notificationConnectionResult = "notificationConnectionResult"
const val notificationSendLocation = "notificationSendLocation"
const val notificationLoadPage = "notificationLoadPage"
const val notificationLoadLang = "notificationLoadLang"
const val notificationEnableHelp = "notificationEnableHelp"
const val notificationVOIPStatus = "notificationVOIPStatus"
const val notificationSocketConnected = "notificationSocketConnected"
const val notificationDiscoveredPeripheral = "notificationDiscoveredPeripheral"

// The backend's answer fields, and the entries of a connection result.
const val responseStatus = "status"
const val responseError = "error"
const val responseMsg = "msg"
const val responseRef = "ref"
const val responseData = "data"
const val responseResult = "result"
const val responseSuccess = "success"
const val responseFail = "fail"
const val responseDefaultMsg = "Connection failed"

// Which request a result answers.
const val refLogin = "login"
const val refAutoLogin = "autoLogin"
const val refNewsList = "newsList"
const val refFAQList = "faqList"
const val refUserList = "userList"
const val refSMSCode = "smsCode"
const val refLanguage = "language"
const val refLogout = "logout"
const val refSetLocation = "setLocation"

// The status handleResponse makes of a true and of an unreadable answer.
const val ERROR_NONE = 1
const val ERROR_INVALID = -1

// The backend's address: every domain and the socket derive from it. It is this machine, where
// the backend stand-in in stubs/ answers.
const val serverHost = "localhost"
const val serverPath = "https://$serverHost:8443"
const val domainLogin = "$serverPath/api/login"
const val domainAutoLogin = "$serverPath/api/autoLogin"
const val domainSMSCode = "$serverPath/api/smsCode"
const val domainNewsList = "$serverPath/api/newsList"
const val domainLanguage = "$serverPath/api/language"
const val domainFAQList = "$serverPath/api/faqList"
const val domainUserList = "$serverPath/api/userList"
const val domainLogout = "$serverPath/api/logout"
const val domainSetLocation = "$serverPath/api/setLocation"
const val domainFAQDetail = "$serverPath/faq/{uno}/{id}"
const val domainNewsDetail = "$serverPath/news/{uno}/{id}"
const val domainAboutUs = "$serverPath/about/{uno}"
const val DomainTNC = "$serverPath/tnc"
const val socketPath = "wss://$serverHost:8444/socket/{uno}"

// In seconds.
const val socketConnectionTimeInterval = 30
const val SMSCodeTimeInterval = 60

const val JPushTag = "elder"

// The help desk over SIP, and its phone number when SIP fails.
const val SIPClientKey = "SIPClient"
const val sipPath = "sip1.$serverHost"
const val sipPath2 = "sip2.$serverHost"
const val sipPort = 5060
const val sipPw = "elder"
const val sipServerName = "helpdesk"
const val serverPhoneNum = "+85221110000"

// Preference keys ("MP_Pref").
const val connectedAddress = "ConnectedAddress"
const val appVersionKey = "AppVersion"
const val langIdKey = "LangId"

const val deviceType = "android"

// The Bluetooth button is on in this build.
fun isBLE(): Boolean = true

fun isProd(): Boolean = false
