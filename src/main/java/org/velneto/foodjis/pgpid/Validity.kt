package org.velneto.foodjis.pgpid

/** The verdict on a cert, as [Cert.of] reads it. */
enum class Validity { CERTIFIED, UNCERTIFIED, EXPIRED, REVOKED, BROKEN, UNKNOWN }
