/*
 * Sealed outcome of a credential lookup: one success case carrying the credential string, and
 * separate failure cases that callers can match exhaustively.
 */
package com.calrivio.vpn

sealed class CredentialResult {
    data class Success(val credential: String) : CredentialResult()

    object KeyInvalidated : CredentialResult()

    object NotFound : CredentialResult()

    object KeyMissing : CredentialResult()

    object AuthTagMismatch : CredentialResult()

    data class CorruptedData(val reason: String) : CredentialResult()

    data class Error(val exception: Exception) : CredentialResult()
}
