package org.velneto.foodjis.pgpid

/** Why a cert is [Validity.BROKEN]. */
enum class Broken { WEAK_KEY, NO_ADDRESS, SEVERAL_EIDS, NO_EID }
