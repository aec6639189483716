/*
 * Mutable holder for four nullable upload settings with value equality. equals compares all four
 * fields, and hashCode combines them with the multiplier 31, counting null as 0, so equal objects
 * hash alike.
 */
package com.solraren.gradle.error.analysis.crash.extensions

@Suppress("unused")
open class UploadMappingFileCredentials {
    var clientSecret: String? = null
    var clientId: String? = null
    var projectId: Int? = null
    var uploadUrl: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the same runtime class, so a subclass instance never equals a base instance,
        // even when every field matches.
        if (javaClass != other?.javaClass) return false

        other as UploadMappingFileCredentials

        if (clientSecret != other.clientSecret) return false
        if (clientId != other.clientId) return false
        if (projectId != other.projectId) return false
        if (uploadUrl != other.uploadUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = clientSecret?.hashCode() ?: 0
        result = 31 * result + (clientId?.hashCode() ?: 0)
        result = 31 * result + (projectId?.hashCode() ?: 0)
        result = 31 * result + (uploadUrl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "secret: [$clientSecret] clientId: [$clientId] projectId: [$projectId] uploadUrl: [$uploadUrl]"
}
