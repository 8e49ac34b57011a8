package org.velneto.foodjis.pgpid

import java.security.SecureRandom

/**
 * Shamir secret sharing over GF(256).
 *
 * Every secret byte is the free coefficient of a random polynomial of degree `threshold-1`;
 * each share keeps the values of all these polynomials at its own number.
 * Fewer than `threshold` shares tell nothing, `threshold` of them recover every byte
 * by Lagrange interpolation.
 */
object Shamir {

    // The field with the polynomial 0x11D, generator 2.

    private val exp = IntArray(510)
    /**
     * log[0] stays unused: zero has no logarithm and every caller skips zero bytes.
     */
    private val log = IntArray(256)

    init {
        var x = 1
        // The 255 powers of 2 reach every nonzero byte exactly once.
        for (i in 0 until 255) {
            exp[i] = x
            log[x] = i
            x = x shl 1
            // Bit 8 set means the value left the byte; xor with 0x11D brings it back into 1..255.
            if (x and 0x100 != 0) x = x xor 0x11D
        }
        // The doubled table lets a sum of two logarithms, at most 508, index it without a modulo.
        for (i in 255 until 510) exp[i] = exp[i - 255]
    }

    /**
     * Splits [secret] into [count] shares, any [threshold] of which recover it.
     * The shares stand at distinct random numbers in 1..255.
     */
    fun split(
        secret: ByteArray,
        threshold: Int,
        count: Int,
        random: SecureRandom = SecureRandom(),
    ): Map<Int, ByteArray> {
        // Share numbers are nonzero bytes, so at most 255 shares.
        require(count in 1..255) { "count" }
        require(threshold in 1..count) { "threshold" }

        val numbers = mutableSetOf<Int>()
        // Draws until the numbers are distinct; zero is never drawn, since there the polynomials
        // give the secret.
        while (numbers.size < count) numbers.add(1 + random.nextInt(255))

        // Highest degree first; the last coefficient is the secret itself.
        val coefficients = Array(threshold) { level ->
            if (level == threshold - 1) secret.copyOf()
            else ByteArray(secret.size).also(random::nextBytes)
        }
        try {
            return numbers.associateWith { x -> evaluate(coefficients, x) }
        } finally {
            // The coefficients hold a copy of the secret; clear them, also on throw.
            for (c in coefficients) c.fill(0)
        }
    }

    /**
     * Computes the value of the polynomials at the number [x] (in GF(2^8)) by Horner's scheme.
     */
    private fun evaluate(coefficients: Array<ByteArray>, x: Int): ByteArray {
        val lx = log[x]
        // Horner: start from the highest coefficient, then multiply by x and add the next;
        // addition is xor.
        val out = coefficients[0].copyOf()
        for (c in 1 until coefficients.size) {
            val a = coefficients[c]
            for (i in out.indices) {
                val p = out[i].toInt() and 0xFF
                val xp = if (p == 0) 0 else exp[log[p] + lx] // multiply by x via log/exp
                out[i] = (xp xor (a[i].toInt() and 0xFF)).toByte()
            }
        }
        return out
    }

    /**
     * Recovers the secret from shares of one split; all of them must have the same size.
     */
    fun combine(shares: Map<Int, ByteArray>): ByteArray {
        require(shares.isNotEmpty()) { "no share" }
        shares.keys.forEach { require(it in 1..255) { "share number" } }
        val size = shares.values.first().size
        shares.values.forEach { require(it.size == size) { "shares of different sizes" } }

        val out = ByteArray(size)
        for (j in shares.keys) {
            // Coefficient without the own part: product of x_i/(x_i xor x_j) over i != j.
            // Numerator and denominator are products of field elements, therefore their
            // logarithm is simply the sum of the logarithms of their factors.
            var numerator = 0
            var denominator = 0
            for (i in shares.keys) {
                if (i == j) continue
                numerator = (numerator + log[i]) % 255
                // Subtraction in the field is xor, so x_i - x_j is i xor j, never zero for
                // distinct numbers.
                denominator += log[i xor j]
            }
            // At most 254 logarithms below 255 each, far from Int overflow.
            denominator %= 255

            val share = shares.getValue(j)
            for (b in out.indices) {
                val yb = share[b].toInt() and 0xFF
                // A zero byte adds nothing and has no logarithm.
                if (yb == 0) continue
                // Division subtracts logarithms; the added 255 keeps the index non-negative, as
                // numerator and denominator are in 0..254.
                out[b] = (out[b].toInt() xor
                    exp[(255 + numerator - denominator + log[yb]) % 255]).toByte()
            }
        }
        return out
    }
}
