/*
 * Lists the backend environments the app offers and maps each one to a base URL and a login domain
 * taken from string resources. Build types "dev" and "debug" get five environments and
 * per-environment resources. Every other build type sees only Prod and always gets the default url
 * and login_domain strings, whatever environment is passed in. Environment.from turns a display
 * value back into a constant, so the strings from getEnvironments can be stored and read back.
 */
package com.talvivel.mobile

import android.content.Context

object Environments {

    fun getEnvironments(): Array<String> {
        return if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            // The array follows enum declaration order and holds the display values, not the
            // constants.
            arrayOf(Environment.DEV.value, Environment.STAGING.value, Environment.EXT_DEMO.value, Environment.PROD_TEST.value, Environment.PROD.value)
        } else {
            arrayOf(Environment.PROD.value)
        }
    }

    /**
     * A null environment falls through to the else branch and yields the default url, just as PROD
     * does.
     */
    fun getEnvironmentURL(context: Context, environment: Environment?): String {
        return if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            when (environment) {
                Environment.DEV -> context.getString(R.string.url_dev)
                Environment.STAGING -> context.getString(R.string.url_staging)
                Environment.EXT_DEMO -> context.getString(R.string.url_ext_demo)
                Environment.PROD_TEST -> context.getString(R.string.url_prod_test)
                else -> context.getString(R.string.url)
            }
        } else {
            context.getString(R.string.url)
        }
    }

    /**
     * Unlike getEnvironmentURL this takes a non-null environment, but PROD still resolves through
     * the else branch to the default login_domain.
     */
    fun getEnvironmentLoginDomain(context: Context, environment: Environment): String {
        return if (arrayOf("dev", "debug").contains(BuildConfig.BUILD_TYPE)) {
            when (environment) {
                Environment.DEV -> context.getString(R.string.login_domain_dev)
                Environment.STAGING -> context.getString(R.string.login_domain_staging)
                Environment.EXT_DEMO -> context.getString(R.string.login_domain_ext_demo)
                Environment.PROD_TEST -> context.getString(R.string.login_domain_prod_test)
                else -> context.getString(R.string.login_domain)
            }
        } else {
            context.getString(R.string.login_domain)
        }
    }

    enum class Environment(val value: String) {
        DEV("Dev"),
        STAGING("Staging"),
        EXT_DEMO("Ext-Demo"),
        PROD_TEST("Prod-Test"),
        PROD("Prod");

        companion object {
            fun from(s: String?): Environment {
                // The match is exact and case-sensitive: from("Staging") gives STAGING, while
                // from("staging"), from(null) or any unknown text gives PROD.
                return values().firstOrNull { it.value == s } ?: PROD
            }
        }
    }
}
