package de.solvevo.data.remote

import de.solvevo.data.model.Partnership
import de.solvevo.data.model.Profile

import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

// -- Partners: creation, invite redemption and nicknames ----------------------

/** All active partnerships where the user is either partner. */
suspend fun loadActivePartnerships(): List<Partnership> {
    val uid = currentUserId() ?: return emptyList()
    return try {
        val data = supabase.from("partnerships").select {
            filter {
                // The or-group keeps the status filter applying to both user columns.
                or {
                    eq("user1_id", uid)
                    eq("user2_id", uid)
                }
                eq("status", "active")
            }
        }
        data.decodeList<Partnership>()
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * If me matches neither partner, user1Id is returned.
 */
fun Partnership.partnerUserId(me: String): String? = if (user1Id == me) user2Id else user1Id

/** The user's public display name ("" when unknown). */
suspend fun loadDisplayName(userId: String): String = try {
    supabase.from("profiles").select(columns = Columns.list("id", "display_name")) {
        filter { eq("id", userId) }
    }.decodeList<Profile>().firstOrNull()?.displayName
} catch (e: Exception) {
    null
} ?: ""

/**
 * Creates a parent-parent invite code (pending partnership, user2 still
 * unset). The partner redeems it with [joinPartnerWithCode].
 */
suspend fun createPartnerInviteCode(): String? {
    val uid = currentUserId() ?: return null
    return try {
        // At most 5 active partnerships per user.
        if (loadActivePartnerships().size >= 5) return null
        val code = secureCode()
        supabase.from("partnerships").insert(listOf(PartnerInviteInsert(uid, code)))
        code
    } catch (e: Exception) {
        null
    }
}

/**
 * Redeems a parent invite code. Returns true on success. Only a pending
 * partnership with that code is claimed.
 */
suspend fun joinPartnerWithCode(code: String): Boolean {
    val uid = currentUserId() ?: return false
    // Codes come from secureCode in upper case, so trimming and uppercasing accepts input typed in
    // lower case or with surrounding spaces.
    val clean = code.trim().uppercase()
    if (clean.isEmpty()) return false
    return try {
        val before = loadActivePartnerships().size
        supabase.from("partnerships").update(
            {
                set("user2_id", uid)
                set("status", "active")
                set("invite_code", "")
            },
        ) {
            // The pending filter restricts the claim to an unredeemed invite; once the row turns
            // active it no longer matches, so a repeated redemption updates nothing.
            filter {
                eq("invite_code", clean)
                eq("status", "pending")
            }
        }
        // Verify a row was claimed: the user has one more active partnership than before.
        loadActivePartnerships().size > before
    } catch (e: Exception) {
        false
    }
}

/**
 * Sets (or clears with an empty string) the nickname of a partnership.
 */
suspend fun setPartnerNickname(partnershipId: String, nickname: String): Boolean = try {
    // Trimming makes a whitespace-only nickname clear the field.
    supabase.from("partnerships").update({ set("nickname", nickname.trim()) }) {
        filter { eq("id", partnershipId) }
    }
    true
} catch (e: Exception) {
    false
}

// -- Child joins --------------------------------------------------------------

/** 8-character code from an unambiguous alphabet (no 0/O, I/1). */
private fun secureCode(length: Int = 8): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    val rnd = java.security.SecureRandom()
    // 32 symbols give 5 bits per character, so 8 characters yield 32^8, about 1.1 trillion
    // possible codes.
    return (1..length).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
}

/**
 * Generates a new child-join code for the user's active partnership.
 */
suspend fun generateChildInviteCode(): String? {
    val partnership = loadActivePartnership() ?: return null
    return try {
        val code = secureCode()
        supabase.from("partnerships").update({ set("child_invite_code", code) }) {
            filter { eq("id", partnership.id) }
        }
        code
    } catch (e: Exception) {
        null
    }
}
