/*
 * Enumerates the page kinds; each carries a string value identical to its constant name, so strVal
 * always equals name.
 */
package com.selteno.elder

enum class PageType(val strVal: String) {
    Dismiss("Dismiss"),
    Landing("Landing"),
    Login("Login"),
    Home("Home"),
    Content("Content"),
    Setting("Setting"),
    NewsList("NewsList"),
    Profile("Profile"),
    FAQList("FAQList"),
    Connect("Connect"),
    DeviceList("DeviceList"),
    SeekHelp("SeekHelp"),
    SeekHelpOnly("SeekHelpOnly")
}
