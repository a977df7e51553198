package ixlavik

import eve.data.EveData
import java.io.File
import ixlavik.fitting.FittingEngine
import ixlavik.storage.FittingRepository
import ixlavik.tournaments.TournamentsContext
import ixlavik.ui.EveAutoSuggest

/**
 * The program-wide state: settings, game data, fits and skill sets.
 */
object IxlavikContext {
    /**
     * Set from outside before init, which reads defaultSkillSetId; close also needs it.
     */
    lateinit var settings: IxlavikSettings
    lateinit var eveData: EveData
        private set
    lateinit var fittingEngine: FittingEngine
        private set
    lateinit var fits: FitsContext
        private set
    lateinit var skillSets: SkillSetsContext
        private set
    lateinit var autoSuggest: EveAutoSuggest
        private set
    lateinit var tournaments: TournamentsContext
        private set
    private lateinit var fittingRepository: FittingRepository

    /**
     * Loads the fits and skill sets of the user files folder, and creates the contexts that serve them.
     */
    suspend fun init(eveData: EveData, userFilesDir: File = USER_FILES_DIR) {
        this.eveData = eveData
        fittingRepository = FittingRepository.create(File(userFilesDir, "fits.dat"))
        fittingEngine = FittingEngine(eveData)
        // Skill sets come before fits, because FitsContext looks up skill sets when it opens fits.
        skillSets = SkillSetsContext(fittingRepository, fittingEngine)
        skillSets.setDefaultSkillSet(skillSets.handleByIdOrNull(settings.defaultSkillSetId))
        fits = FitsContext(fittingRepository, fittingEngine, skillSets)
        autoSuggest = EveAutoSuggest(eveData)
        tournaments = TournamentsContext(eveData, File(userFilesDir, "tournaments"))
    }

    /**
     * Opens the fit of the main window ahead of time, so that it shows at once.
     */
    suspend fun warmUp() {
        settings.mainWindow.fitHandle?.let { fits.engineFitOf(it) }
    }

    /**
     * The fits whose name or ship name contains the query; null for an empty query.
     */
    fun queryFits(query: String): List<FitHandle>? {
        // A query of only whitespace also gives null, unlike a query that matches nothing.
        if (query.isBlank()) return null
        return fits.handles.filter { handle ->
            val storedFit = handle.storedFit ?: return@filter false
            storedFit.name.contains(query, ignoreCase = true) ||
                eveData.shipType(storedFit.shipTypeId).name.contains(query, ignoreCase = true)
        }
    }

    fun close() {
        // close may follow a failed or partial init, so only initialized parts are closed.
        // settings must be set regardless.
        if (::fittingRepository.isInitialized) fittingRepository.close()
        if (::tournaments.isInitialized) tournaments.close()
        settings.close()
    }
}
