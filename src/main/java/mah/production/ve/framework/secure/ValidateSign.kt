/*
 * Compares the app's package name with one fixed name and throws NullPointerException when they
 * differ.
 */
package mah.production.ve.framework.secure

import mah.production.ve.App

object ValidateSign {

    /**
     * 校验包名，不一致时抛出异常
     */
    fun checkPackageName() {
        if (App.app.packageName != "com.fuli.jianji") {
            throw NullPointerException("please check *")
        }
    }

}
