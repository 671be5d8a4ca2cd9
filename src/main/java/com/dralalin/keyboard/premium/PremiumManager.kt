/*
 * Keeps the keyboard's premium status in a StateFlow, backed by SharedPreferences and a
 * PremiumProvider. initialize must run first: it moves the old ad-free flags into the new keys,
 * creates the provider and loads the cached state. Before that, refresh, purchase, restore and
 * clearDebugPremium throw IllegalStateException. Each state put on the flow passes through
 * normalized, which turns premium off once its expiry has passed by a clock that cannot be set
 * back. That clock, trustedNow, keeps the latest time seen both in memory and in preferences, and
 * activateKey checks signed, device-bound keys against it.
 */
package com.dralalin.keyboard.premium

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.text.format.DateUtils
import com.dralalin.keyboard.premium.key.DeviceCode
import com.dralalin.keyboard.premium.key.KeyCheck
import com.dralalin.keyboard.premium.key.PremiumKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PremiumManager {
    const val PREFS_NAME = "mari_keyboard_prefs"
    const val REMIND_DAYS = 3
    /**
     * Computed as Long because 30 days is 2,592,000,000 ms, which is above Int.MAX_VALUE.
     */
    const val MONTH_30_DAYS_MILLIS = 30L * 24L * 60L * 60L * 1000L

    /**
     * KEY_UNTIL holds 0 when there is no expiry, and readCachedState maps that back to null.
     */
    private const val KEY_PREMIUM = "premium_active"
    private const val KEY_UNTIL = "premium_until"
    private const val KEY_SOURCE = "premium_source"
    private const val KEY_STATUS = "premium_status"
    private const val KEY_LICENSE = "premium_key"

    /** Самая поздняя отметка времени, которую уже видели, — чтобы отмотанные часы
     *  не отодвигали момент, когда срок истечёт. */
    private const val KEY_MAX_SEEN = "premium_max_seen_time"

    // Legacy state from older builds; still written alongside the new keys.
    private const val LEGACY_ADS_DISABLED = "ads_disabled"
    private const val LEGACY_ADS_DISABLED_UNTIL = "ads_disabled_until"

    private lateinit var appContext: Context
    private lateinit var provider: PremiumProvider

    /**
     * Not premium until initialize loads the cached state.
     */
    private val _state = MutableStateFlow(PremiumState(isPremium = false))
    val state: StateFlow<PremiumState> = _state.asStateFlow()

    private var initialized = false

    fun initialize(context: Context) {
        // Repeated calls are ignored, so the context from the first call is the one kept.
        if (initialized) return

        appContext = context.applicationContext
        // Migration runs before cachedState so that legacy ad-free flags are already in the new
        // keys when those keys are read.
        migrateLegacyState(appContext)
        provider = createProvider(appContext)
        _state.value = cachedState(appContext)
        initialized = true
    }

    fun cachedState(context: Context): PremiumState {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return readCachedState(prefs)
    }

    fun isPremiumCached(context: Context): Boolean = cachedState(context).isPremium

    suspend fun refresh(): PremiumState {
        ensureInitialized()
        // Normalizing here means that a provider reporting an expired subscription as active still
        // publishes isPremium false.
        val fresh = provider.refresh().normalized()
        _state.value = fresh
        return fresh
    }

    /** Покупка доступна, только если менеджер инициализирован и провайдер её поддерживает. */
    fun canPurchase(): Boolean = initialized && provider.canPurchase
    fun supportedPlans(): List<PremiumPlan> = if (initialized) provider.supportedPlans else emptyList()

    suspend fun purchaseMonthly(activity: Activity): PremiumActionResult {
        return purchase(activity, PremiumPlan.MONTH)
    }

    suspend fun purchase(
        activity: Activity,
        plan: PremiumPlan,
    ): PremiumActionResult {
        ensureInitialized()
        val result = provider.purchase(activity, plan)
        // Any result other than Success leaves the published state unchanged.
        if (result is PremiumActionResult.Success) {
            _state.value = result.state.normalized()
        }
        return result
    }

    suspend fun restore(): PremiumActionResult {
        ensureInitialized()
        val result = provider.restore()
        if (result is PremiumActionResult.Success) {
            _state.value = result.state.normalized()
        }
        return result
    }

    fun clearDebugPremium() {
        ensureInitialized()
        (provider as? FakePremiumProvider)?.clearForDebug()
        _state.value = cachedState(appContext)
    }

    val isDevelopmentMode: Boolean get() = initialized && provider is FakePremiumProvider

    private fun createProvider(context: Context): PremiumProvider {
        return NoPurchasePremiumProvider(context)
    }

    fun readCachedState(prefs: SharedPreferences): PremiumState {
        val active = prefs.getBoolean(KEY_PREMIUM, false)
        // A stored expiry of zero or less means there is none.
        val until = prefs.getLong(KEY_UNTIL, 0L).takeIf { it > 0L }
        // An unknown stored name makes valueOf throw, and that falls back to NONE; a missing value
        // also gives NONE.
        val source = runCatching {
            PremiumSource.valueOf(prefs.getString(KEY_SOURCE, PremiumSource.NONE.name) ?: PremiumSource.NONE.name)
        }.getOrDefault(PremiumSource.NONE)
        val status = prefs.getString(KEY_STATUS, null)
        // Called for its side effect: it advances lastTrusted, and sometimes KEY_MAX_SEEN, before
        // normalized reads lastTrusted, so a clock that was set back cannot revive an expired
        // state.
        trustedNow(prefs)
        return PremiumState(active, until, source, status).normalized()
    }

    fun writeState(
        prefs: SharedPreferences,
        active: Boolean,
        until: Long?,
        source: PremiumSource,
        status: String? = null,
    ) {
        // The legacy keys get the same values; apply writes to disk asynchronously, while the
        // in-memory preferences update at once.
        prefs.edit()
            .putBoolean(KEY_PREMIUM, active)
            .putLong(KEY_UNTIL, until ?: 0L)
            .putString(KEY_SOURCE, source.name)
            .putString(KEY_STATUS, status)
            .putBoolean(LEGACY_ADS_DISABLED, active)
            .putLong(LEGACY_ADS_DISABLED_UNTIL, until ?: 0L)
            .apply()
    }

    private fun migrateLegacyState(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If KEY_PREMIUM is present, migration counts as done; an inactive legacy flag writes
        // nothing, so this check repeats on later launches.
        if (prefs.contains(KEY_PREMIUM)) return

        val legacyActive = prefs.getBoolean(LEGACY_ADS_DISABLED, false)
        val legacyUntil = prefs.getLong(LEGACY_ADS_DISABLED_UNTIL, 0L).takeIf { it > 0L }
        if (legacyActive) {
            writeState(
                prefs,
                active = true,
                until = legacyUntil,
                source = PremiumSource.DEBUG,
                status = "Перенесено из предыдущей версии",
            )
        }
    }

    /**
     * Доверенное «сейчас» для платного ключа: системные часы, но не раньше
     * самой поздней отметки, которую уже видели.
     */
    fun trustedNow(now: Long, maxSeen: Long): Long = maxOf(now, maxSeen)

    private fun trustedNow(prefs: SharedPreferences): Long {
        // Taking the larger of the in-memory and stored maximums keeps the result from dropping
        // below either. Example: clock 1,000, stored 5,000 and lastTrusted 3,000 give 5,000.
        val now = trustedNow(System.currentTimeMillis(), maxOf(lastTrusted, prefs.getLong(KEY_MAX_SEEN, 0L)))
        // Не пишем в prefs на каждый вызов: порог минута.
        if (now > prefs.getLong(KEY_MAX_SEEN, 0L) + DateUtils.MINUTE_IN_MILLIS) {
            prefs.edit().putLong(KEY_MAX_SEEN, now).apply()
        }
        lastTrusted = now
        return now
    }

    /** Последняя доверенная отметка в рамках процесса. */
    @Volatile private var lastTrusted: Long = 0L

    /**
     * Код устройства для платного ключа: вычисляется из ANDROID_ID
     * и имени пакета.
     */
    fun deviceCode(context: Context): String {
        // Falls back to a fixed string when ANDROID_ID is unavailable, so a code is still
        // produced.
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"
        return DeviceCode.compute(androidId, context.packageName)
    }

    /**
     * Публичный ключ проверки ключей.
     *
     * null — ключ в сборке не задан или неверной длины; тогда любой ключ
     * отклоняется как ключ с неверной подписью.
     */
    fun publicKey(): ByteArray? =
        "eab602338fff4c1c1809dc259efd96289958c676499fa05353c1f468612f5c60"
            .takeIf { it.length == 64 }?.let { PremiumKey.hex(it) }

    /**
     * Активировать платный ключ. Возвращает результат проверки ключа.
     *
     * Ключ привязан к коду устройства и проверяется по доверенному «сейчас»,
     * а не по отматываемым часам.
     */
    fun activateKey(context: Context, key: String): KeyCheck {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val pub = publicKey() ?: return KeyCheck.BadSignature
        val code = deviceCode(context)
        // The key is checked against trustedNow, which also records the current time as seen.
        val check = PremiumKey.check(key, code, trustedNow(prefs), pub)
        if (check is KeyCheck.Valid) {
            // Продление не обрезает уже оплаченное — берём более поздний конец.
            val current = readCachedState(prefs)
            // Example: if the current state is premium until day 40 and the key expires on day 30,
            // day 40 is kept; if the current state is inactive or has no expiry, the key's own
            // expiry is used.
            val until = maxOf(check.expiresAtMillis, if (current.isPremium) current.expiresAtMillis ?: 0L else 0L)
            // Only a valid key is stored, trimmed of surrounding whitespace.
            prefs.edit().putString(KEY_LICENSE, key.trim()).apply()
            writeState(
                prefs,
                active = true,
                until = until,
                source = PremiumSource.KEY,
                status = "Ключ №${check.keyId}",
            )
            // Re-reading the just-written preferences publishes a normalized state, and this runs
            // even if initialize was never called.
            _state.value = readCachedState(prefs)
        }
        return check
    }

    /** Сколько дней осталось — для напоминания. null, если срока или премиума нет. */
    fun daysLeft(state: PremiumState, now: Long = maxOf(System.currentTimeMillis(), lastTrusted)): Int? {
        val until = state.expiresAtMillis ?: return null
        if (!state.isPremium) return null
        // Ceiling division: 1.5 days left gives 2 and exactly one day gives 1. The default now
        // never goes below lastTrusted.
        return ((until - now + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS).toInt()
    }

    private fun PremiumState.normalized(): PremiumState {
        val now = maxOf(System.currentTimeMillis(), lastTrusted)
        // A null expiry never expires, and an expiry equal to now already counts as expired.
        val expired = expiresAtMillis != null && expiresAtMillis <= now
        return if (isPremium && expired) copy(isPremium = false) else this
    }

    private fun ensureInitialized() {
        check(initialized) { "PremiumManager.initialize(context) must be called first" }
    }
}
