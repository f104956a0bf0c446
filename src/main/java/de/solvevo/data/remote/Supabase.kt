package de.solvevo.data.remote

import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.storage.Storage

/**
 * Only plugins installed in this builder are available; using any other fails at runtime.
 */
val supabase = createSupabaseClient(
    // A setting read at start (system properties), so runs and tests can point the app at another backend.
    supabaseUrl = System.getProperty("kido.supabase.url", "https://app-backend.example"),
    supabaseKey = System.getProperty("kido.supabase.key", "YOUR_SUPABASE_PUBLISHABLE_KEY"),
) {
    install(Auth)
    install(Postgrest)
    install(Storage)
    install(Realtime)
}
