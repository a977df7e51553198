package ixlavik

import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.minutes
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ixlavik.formats.EftExportOptions

/**
 * Ixlavik settings stored in the settings file.
 */
@Serializable
internal data class StoredSettings(
    val mainWindow: StoredFitWindowSettings = StoredFitWindowSettings(),
    @SerialName("secondaryWindows") val secondaryFitWindows: MutableList<StoredFitWindowSettings> = mutableListOf(),
    val marketTreeWindow: StoredWindowSettingsWithOpenState = StoredWindowSettingsWithOpenState(),
    val tournamentWindow: StoredTournamentWindowSettings = StoredTournamentWindowSettings(),
    var defaultSkillSetId: Int = BuiltInSkillSets.default.skillSetId,
    var cargoPackingDialogBattleDuration: Int = 10.minutes.inWholeMilliseconds.toInt(),
    var activeTournamentId: String? = null,
    var doNotAskAboutNonCurrentButActiveTournament: Boolean = false,
    var colorThemeStyle: ColorThemeStyle = ColorThemeStyle.System,
    var uiScalePct: Int = (getDefaultApplicationUiScale() * 100).roundToInt(),
    @SerialName("fitExportOptionsDialog") var fitExportOptionsDialogValues: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),
    @SerialName("fitExportOptions") var regularFitExportOptions: FitExportOptionSettings = FitExportOptionSettings(EftExportOptions.includeAll),
    val graphs: StoredGraphSettings = StoredGraphSettings(),
    @SerialName("compositionExportOptions") @Serializable(CompositionExportOptionsSerializer::class) var compositionExportOptions: CompositionExportOptionSettings = CompositionExportOptionSettings(
        true,
        true,
        true,
        true,
        false
    ),
    @SerialName("compositionExportTemplates") @Serializable(CompositionExportTemplatesSerializer::class) var compositionExportTemplates: CompositionExportTemplatesSettings = CompositionExportTemplatesSettings(
        "",
        "",
        "",
        ""
    ),
    @SerialName("pinnedFitSearches") var pinnedFitSearches: List<String> = emptyList(),
    @SerialName("fitOptimizer") val fitOptimizer: StoredFitOptimizerSettings = StoredFitOptimizerSettings(),
    @SerialName("ixlavikReleases") val ixlavikReleases: StoredIxlavikReleasesSettings = StoredIxlavikReleasesSettings(),
)
