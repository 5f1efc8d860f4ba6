// Stand-in for the maker's plugin base (com.kryptanium.plugin): what an installed plugin is.
package com.kryptanium.plugin;

public class KTPlugin {
}
