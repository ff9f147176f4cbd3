/*
 * Callers test isSuccess, which looks only at code, never at errorCode.
 */
package com.galvivo

/**
 * The result of an SDK call: an error code and its kind.
 */
class ResultAPI(val errorCode: Int = 0, val code: Code = Code.Success, val message: String = "") {
    val isSuccess: Boolean
        get() = code == Code.Success

    /**
     * An empty message is omitted, so ResultAPI() prints as ResultAPI(0, Success).
     */
    override fun toString() = "ResultAPI($errorCode, $code${if (message.isEmpty()) "" else ", $message"})"

    enum class Code {
        Success,
        InvalidParam,
        Cancel,
        NetworkError,
        ResponseFail,
        AuthV4NeedSignIn,
    }
}
