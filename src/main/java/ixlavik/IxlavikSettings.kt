/*
 * Holds the application's persisted settings as one serializable tree and exposes its fields
 * through wrapper classes and property delegates. Each delegated read takes a shared read lock on
 * the tree. Each delegated write takes the write lock, updates the tree and sends a signal on a
 * conflated channel. One background coroutine receives those signals, waits 100 ms so bursts of
 * changes merge, then serializes the whole tree to JSON and writes it to the file. Compose-facing
 * settings wrap the delegate in a MutableState that is seeded once from the stored value and then
 * updated alongside it.
 */
package ixlavik

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import eve.data.SensorType

import java.io.File
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock

import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import ixlavik.formats.EftExportOptions
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.graphs.AmmoSelection

/**
 * storedSettings is the one mutable tree that every wrapper reads and writes; file is null for
 * instances that never persist anything.
 */
class IxlavikSettings private constructor(private val storedSettings: StoredSettings, private val file: File?) {
    /**
     * Conflated, so any number of triggers sent while one is still pending collapse into a single
     * extra store.
     */
    private val writeTriggerChannel = Channel<Unit>(Channel.CONFLATED)
    /**
     * Guards storedSettings and the secondary window lists; both read and write holds are
     * reentrant per thread.
     */
    private val lock = ReentrantReadWriteLock()

    init {
        // Writes are coalesced: each trigger waits briefly, then stores the whole settings tree
        CoroutineScope(Dispatchers.IO.limitedParallelism(1)).launch {
            for (trigger in writeTriggerChannel) {
                delay(100)
                store()
            }
        }
    }

    private fun store() {
        // Serializing under the read lock gives a consistent snapshot, while the file write
        // happens outside the lock so setters never wait on disk IO.
        val stringRepresentation = lock.read { SettingsJson.encodeToString(storedSettings) }
        try {
            file?.writeText(stringRepresentation)
        } catch (e: IOException) {
            System.err.println("Error writing settings")
            e.printStackTrace()
        }
    }

    @Volatile
    private var closed = false

    private fun checkNotClosed() {
        check(!closed) { "This Settings instance is closed" }
    }

    /**
     * After this, every delegated read or write throws IllegalStateException; closing the channel
     * still lets a trigger already buffered be received, so the last change is stored before the
     * loop ends.
     */
    fun close() {
        closed = true
        writeTriggerChannel.close()
    }

    @Stable
    inner open class WindowSettings(storedWindowSettings: StoredWindowSettings) {
        /**
         * Null until setBounds has stored bounds, in which case position and size both read as
         * null.
         */
        private var bounds: StoredWindowBounds? by storedSetting(storedWindowSettings::bounds)

        val position: WindowPosition?
            get() = bounds?.position

        val size: DpSize?
            get() = bounds?.size

        fun setBounds(windowState: WindowState) {
            // An unspecified position keeps the previously stored bounds unchanged.
            if (!windowState.position.isSpecified) {
                return
            }
            // With density 1 each dp value becomes an integer by rounding, e.g. a width of
            // 812.6.dp is stored as 813.
            bounds = with(Density(density = 1f)) {
                StoredWindowBounds(
                    x = windowState.position.x.roundToPx(),
                    y = windowState.position.y.roundToPx(),
                    width = windowState.size.width.roundToPx(),
                    height = windowState.size.height.roundToPx()
                )
            }
        }
    }

    inner class FitWindowSettings(storedWindowSettings: StoredFitWindowSettings) :
        WindowSettings(storedWindowSettings) {
        private var fitId: Int? by storedSetting(storedWindowSettings::fitId)

        /**
         * Only the integer id is stored; the handle is looked up on each read, and setting null
         * clears the id.
         */
        var fitHandle: FitHandle?
            get() = fitId?.let(IxlavikContext.fits::handleById)
            set(value) {
                fitId = value?.fitId
            }

        fun requireFitHandle(): FitHandle {
            // Throws IllegalStateException when no id is stored or the lookup yields null.
            return fitHandle ?: error("Fit handle must be non-null")
        }
    }

    @Stable
    inner class TournamentWindowSettings(storedWindowSettings: StoredTournamentWindowSettings) :
        WindowSettings(storedWindowSettings) {
        private var tournamentId: String? by storedSetting(storedWindowSettings::tournamentId)

        /**
         * An id with no entry in tournamentDescriptorById reads as null.
         */
        var tournamentDescriptor: TournamentDescriptor?
            get() = tournamentId?.let { tournamentDescriptorById[it] }
            set(value) { tournamentId = value?.id }
    }

    @Stable
    inner class WindowSettingsWithOpenState(storedWindowSettings: StoredWindowSettingsWithOpenState) :
            WindowSettings(storedWindowSettings) {
        var open: Boolean by storedSetting(storedWindowSettings::open)
    }

    @Stable
    inner class GraphSettings(private val graphSettings: StoredGraphSettings) : WindowSettings(graphSettings) {
        @Stable
        inner class DamageGraphSettings {
            val showVolley: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.damage::showVolley)
            val includeDrones: MutableState<Boolean> = mutableStateOfStoredSetting(graphSettings.damage::includeDrones)
            val includeWreckingShots: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.damage::includeWreckingShots)
            val ammoSelection: MutableState<AmmoSelection> =
                mutableStateOfStoredSetting(graphSettings.damage::ammoSelection)
            val virtualTargetSignatureRadius: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.damage::vtSigRadius)
            val virtualTargetMaxVelocity: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.damage::vtMaxVelocity)
        }

        inner class NeutralizationGraphSettings {
            val includeDrones: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.neutralization::includeDrones)
            var includeNosferatus: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.neutralization::includeNosferatus)
        }

        inner class EcmGraphSettings {
            val includeDrones: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.ecm::includeDrones)
            val showChanceToJam: MutableState<Boolean> =
                mutableStateOfStoredSetting(graphSettings.ecm::showChanceToJam)
            val virtualTargetSensorType: MutableState<SensorType> =
                mutableStateOfStoredSetting(graphSettings.ecm::vtSensorType)
            val virtualTargetSensorStrength: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.ecm::vtSensorStrength)
        }

        inner class GenericEffectGraphSettings {
            val effectStrength: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.genericEffect::effectStrength)
            val optimalRange: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.genericEffect::optimalRange)
            val falloffRange: MutableState<Double> =
                mutableStateOfStoredSetting(graphSettings.genericEffect::falloffRange)
        }

        val damage = DamageGraphSettings()
        val includeRepairBots = mutableStateOfStoredSetting(graphSettings.remoteRepairs::includeDrones)
        val neutralization = NeutralizationGraphSettings()
        val ecm = EcmGraphSettings()
        val includeWebDrones = mutableStateOfStoredSetting(graphSettings.webification::includeDrones)
        val includeTargetingRangeDampeningDrones =
            mutableStateOfStoredSetting(graphSettings.targetRangeDampening::includeDrones)
        val includeScanResolutionDampeningDrones =
            mutableStateOfStoredSetting(graphSettings.scanResDampening::includeDrones)
        val includeTurretRangeDisruptingDrones =
            mutableStateOfStoredSetting(graphSettings.turretRangeDisruption::includeDrones)
        val includeTargetPaintingDrones = mutableStateOfStoredSetting(graphSettings.targetPainting::includeDrones)
        val virtualFitScanResolution = mutableStateOfStoredSetting(graphSettings.lockTime::virtualFitScanResolution)
        val genericEffect = GenericEffectGraphSettings()
    }

    inner class SecondaryFitWindowsSettings(private val storedSettings: MutableList<StoredFitWindowSettings>) :
        AbstractList<FitWindowSettings>() {
        /**
         * Wrappers kept index-aligned with the stored list; both lists only grow here, and entries
         * are reused rather than removed.
         */
        private val windowsSettings = storedSettings.map(::FitWindowSettings).toMutableList()

        override val size get() = lock.read { windowsSettings.size }

        override fun get(index: Int): FitWindowSettings {
            return lock.read { windowsSettings[index] }
        }

        fun onWindowAdded(fitHandle: FitHandle): FitWindowSettings {
            // Reuses the first slot whose fitHandle reads as null, keeping its stored bounds.
            // Setting fitHandle inside lock.read works because the setter releases this thread's
            // read holds before taking the write lock.
            val existingWindow = lock.read { windowsSettings.find { it.fitHandle == null }?.apply { this.fitHandle = fitHandle } }
            if (existingWindow != null) {
                return existingWindow
            }
            // Appending to the stored list is not a delegated write, so the trigger must be sent
            // by hand for the new slot to be persisted.
            return lock.write {
                val storedWindowSettings = StoredFitWindowSettings(fitId = fitHandle.fitId)
                storedSettings += storedWindowSettings
                FitWindowSettings(storedWindowSettings)
                    .also { windowsSettings += it }
            }.also { writeTriggerChannel.trySend(Unit) }
        }

        /**
         * The slot stays in the list with its bounds, so the next onWindowAdded can reuse it.
         */
        fun onWindowRemoved(windowSettings: FitWindowSettings) {
            windowSettings.fitHandle = null
        }
    }

    inner class FitOptimizerSettings(private val storedSettings: StoredFitOptimizerSettings) {
        /**
         * Delegating through the MutableState makes these properties observable by Compose while
         * still persisting each assignment.
         */
        var concurrentExecutions: Int by mutableStateOfStoredSetting(storedSettings::concurrentExecutions)
        var coolingRate: Double by mutableStateOfStoredSetting(storedSettings::coolingRate)
        var iterationsPerTemperature: Int by mutableStateOfStoredSetting(storedSettings::iterationsPerTemperature)
    }

    inner class IxlavikReleasesSettings(private val storedSettings: StoredIxlavikReleasesSettings) {
        var notifyOnNewRelease: Boolean by mutableStateOfStoredSetting(storedSettings::notifyOnNewRelease)
        var upgradeLane: ReleaseType by mutableStateOfStoredSetting(storedSettings::upgradeLane)
        /**
         * Keyed by the string id of each ReleaseType and replaced as a whole by
         * updateReleaseVersionCodes.
         */
        private var latestReleaseVersionCode: Map<String, Int> by storedSetting(storedSettings::latestReleaseVersionCode)
        var latestSkippedVersionCode: Int by mutableStateOfStoredSetting(storedSettings::latestSkippedVersionCode)

        /**
         * Enum entries are compared by declaration order, so takeWhile keeps entries up to and
         * including upgradeLane. If the entries are X, Y, Z with lane Y and codes X=10, Y=8, Z=12,
         * only X and Y count and the result is X to 10. It returns null when none of them has a
         * code, and on a tie the earlier entry wins.
         */
        fun latestUpgradeableReleaseTypeAndVersionCode(): Pair<ReleaseType, Int>? {
            return ReleaseType.entries
                .takeWhile { it <= upgradeLane }
                .mapNotNull { releaseType ->
                    latestReleaseVersionCode[releaseType.id]
                        ?.takeIf { releaseType <= upgradeLane }
                        ?.let { releaseType to it }
                }
                .maxByOrNull { it.second }
        }

        fun updateReleaseVersionCodes(releases: IxlavikReleases) {
            // Release types for which releases yields null are left out of the new map.
            latestReleaseVersionCode = ReleaseType.entries.mapNotNull { releaseType ->
                releases[releaseType]?.let { releaseType.id to it.versionCode }
            }.toMap()
        }

        fun resetLatestSkippedVersionCode() {
            // Zero is persisted and also pushed to Compose observers through the state.
            latestSkippedVersionCode = 0
        }
    }

    /**
     * The delegate forwards to a property of the stored tree. Reads take the read lock; writes
     * take the write lock and then request a store.
     */
    private fun <T> storedSetting(target: KMutableProperty0<T>): ReadWriteProperty<Any?, T> =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T {
                checkNotClosed()
                return lock.read(target::get)
            }

            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                checkNotClosed()
                val writeLock = lock.writeLock()
                // A read lock cannot be upgraded, so a thread holding read holds would block
                // forever waiting for the write lock. Its holds are counted and released first.
                // When the thread already owns the write lock the count is zero, because the write
                // lock is reentrant.
                val readLockReleaseCount = lock.readHoldCount.takeIf { lock.writeHoldCount == 0 } ?: 0
                var writeLocked = false
                try {
                    repeat(readLockReleaseCount) { lock.readLock().unlock() }
                    writeLock.lock()
                    writeLocked = true
                    target.set(value)
                } finally {
                    if (writeLocked) {
                        // Read holds are taken back before the write lock is released, a downgrade
                        // the lock permits, so the caller's surrounding lock.read block ends with
                        // the same holds it started with.
                        repeat(readLockReleaseCount) { lock.readLock().lock() }
                        writeLock.unlock()
                    }
                }
                // Sent after the lock is released; on a closed channel trySend just fails without
                // throwing.
                writeTriggerChannel.trySend(Unit)
            }
        }

    /**
     * The snapshot state is seeded once from the stored value and is the only read source
     * afterwards; reads skip the lock, and each write updates both the state and the stored tree.
     */
    fun <T> mutableStateOfStoredSetting(target: KMutableProperty0<T>): MutableState<T> = object : MutableState<T> {
        private var setting by storedSetting(target)
        private val mutableState: MutableState<T> = mutableStateOf(setting)

        override fun component1(): T {
            return mutableState.component1()
        }

        override fun component2(): (T) -> Unit {
            // Goes through the value setter, so destructured writes are persisted too.
            return { value = it }
        }

        override var value: T
            get() {
                return mutableState.value
            }
            set(value) {
                mutableState.value = value
                setting = value
            }
    }

    companion object {
        @OptIn(ExperimentalSerializationApi::class)
        private val SettingsJson: Json = Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
            isLenient = true
            prettyPrint = true
            prettyPrintIndent = "\t"
            allowTrailingComma = true
        }

        fun load(): IxlavikSettings {
            // USER_FILES_DIR is the directory the single settings file is kept in.
            val file = File(USER_FILES_DIR, "settings.json")
            if (!file.exists()) {
                return IxlavikSettings(StoredSettings(), file)
            }
            return try {
                val data = file.readText()
                val storedSettings = SettingsJson.decodeFromString<StoredSettings>(data)
                IxlavikSettings(storedSettings, file)
            } catch (_: IOException) {
                // Unreadable or malformed files fall back to defaults but keep the same file, so
                // the next store overwrites it.
                IxlavikSettings(StoredSettings(), file)
            } catch (_: SerializationException) {
                IxlavikSettings(StoredSettings(), file)
            }
        }

        /**
         * Without a file, store serializes but writes nothing.
         */
        fun forTest(): IxlavikSettings =
            IxlavikSettings(
                storedSettings = StoredSettings(
                    defaultSkillSetId = BuiltInSkillSets.allLevel5.skillSetId,
                    activeTournamentId = null,
                    fitExportOptionsDialogValues = FitExportOptionSettings(EftExportOptions.includeAll),
                    regularFitExportOptions = FitExportOptionSettings(EftExportOptions.includeAll),
                ),
                file = null,
            )
    }

    //
    // properties of the whole settings tree
    //
    val mainWindow = FitWindowSettings(storedSettings.mainWindow)
    /**
     * These wrappers must stay declared below lock and writeTriggerChannel, because constructing
     * them reads stored values through the lock.
     */
    val secondaryFitWindows = SecondaryFitWindowsSettings(storedSettings.secondaryFitWindows)
    val marketTreeWindow = WindowSettingsWithOpenState(storedSettings.marketTreeWindow)
    val graphs = GraphSettings(storedSettings.graphs)
    val tournamentWindow = TournamentWindowSettings(storedSettings.tournamentWindow)
    var defaultSkillSetId: Int by storedSetting(storedSettings::defaultSkillSetId)
    var cargoPackingDialogBattleDuration: Int by storedSetting(storedSettings::cargoPackingDialogBattleDuration)
    /**
     * The getter returns the state's cached value, not a fresh read of the tree.
     */
    var activeTournamentId: String? by mutableStateOfStoredSetting(storedSettings::activeTournamentId)
    /**
     * Exposed as the MutableState itself, so callers can pass it to Compose directly.
     */
    var doNotAskAboutNonCurrentButActiveTournament: MutableState<Boolean> =
        mutableStateOfStoredSetting(storedSettings::doNotAskAboutNonCurrentButActiveTournament)
    var colorThemeStyle: ColorThemeStyle by mutableStateOfStoredSetting(storedSettings::colorThemeStyle)
    var uiScaleFactorPct: Int by mutableStateOfStoredSetting(storedSettings::uiScalePct)
    var fitExportOptionsDialogValues: FitExportOptionSettings by
        mutableStateOfStoredSetting(storedSettings::fitExportOptionsDialogValues)
    var regularFitExportOptions: FitExportOptionSettings by
        mutableStateOfStoredSetting(storedSettings::regularFitExportOptions)
    var compositionExportOptions: CompositionExportOptionSettings by
        mutableStateOfStoredSetting(storedSettings::compositionExportOptions)
    var compositionExportTemplates: CompositionExportTemplatesSettings by
        mutableStateOfStoredSetting(storedSettings::compositionExportTemplates)
    var pinnedFitSearches: List<String> by mutableStateOfStoredSetting(storedSettings::pinnedFitSearches)

    val fitOptimizer = FitOptimizerSettings(storedSettings.fitOptimizer)
    val ixlavikReleases = IxlavikReleasesSettings(storedSettings.ixlavikReleases)
}
