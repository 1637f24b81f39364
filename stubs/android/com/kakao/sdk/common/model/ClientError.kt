// Stand-in for the Kakao SDK (com.kakao.sdk.common.model), not the real one.
package com.kakao.sdk.common.model

class ClientError(val reason: ClientErrorCause, message: String = reason.name) : RuntimeException(message)

enum class ClientErrorCause {
    NotSupported
}
