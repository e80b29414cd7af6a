/*
 * Collects string result codes in a companion object so that code can compare outcomes by constant
 * name instead of repeating literals.
 */
package be.misano.infrastructure

class ResultCode
{
    companion object
    {
        const val ERROR_DATABASE_CREATION = "noOfflineDatabaseFound"
        const val NO_ONLINE_DATABASE_FOUND = "noOnlineDatabaseFound"
        const val DATABASE_CHECK_OK = "dbcheckOK"
        const val LOGIN_OK = "loginOK"
        const val NO_RESULT = "noResult"
        const val NO_USER_FOUND = "noUserFound"
        const val NOT_ACTIVATED = "notActivated"
        const val USERDATA_NOT_SAVED = "userDataNotSaved"
        const val INVALID_JSON = "invalidJson"
        const val NO_CONNECTION = "noConnection"
        // These three are var rather than const, so they are not compile-time constants and can be
        // reassigned at runtime by any code.
        var INVALID_REQUEST = "invalidRequest"
        var PASS_TO_REGISTER = "passToRegister"
        var SECURITY_KEY = "SECURITY_KEY_PLACEHOLDER"
        const val USER_NOT_ACTIVE = "userNotActive"
        const val INVALID_MAIL = "invalidMail"
    }
}
