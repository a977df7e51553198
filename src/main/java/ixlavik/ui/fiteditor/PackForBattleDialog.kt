/*
 * Proposes the cargo to carry into a battle of a chosen length for a fit, and how many of each
 * item to take. suggestedCargoItems builds the candidates from the fit's modules, boosters and
 * implants, filtered by the active tournament's pack-for-battle rules or by DefaultConfig. The
 * dialog keeps one state per item in a map, and both the category checkboxes in CategoriesFilter
 * and the per-item checkboxes write to it. On confirm, the included items are sorted by
 * SuggestedItemComparator and passed through computeChargeAmounts, which picks an amount rule per
 * item kind, most of them built on standardAmount's model of cycles and reloads. The amounts go to
 * onPack with the "Complete to amount" flag, and the entered duration is saved to settings.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.requestInitialFocus
import compose.widgets.LazyColumnExt
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ItemSize
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.race
import eve.data.typeid.isAmmo
import eve.data.typeid.isAncillaryShieldBooster
import eve.data.typeid.isAutoTargetingMissile
import eve.data.typeid.isBomb
import eve.data.typeid.isCapBooster
import eve.data.typeid.isCapacitorBooster
import eve.data.typeid.isCommandBurstCharge
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isInterdictionSphereLauncherProbe
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.typeid.isNaniteRepairPaste
import eve.data.typeid.isScannerProbe
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import eve.data.typeid.naniteRepairPaste
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.crystalLifeExpectancyCycles
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedRow
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.SwitchWithText
import ixlavik.utils.addNotNull

@Composable
fun PackForBattleDialog(
    fit: Fit,
    onDismiss: () -> Unit,
    onPack: (items: Collection<Pair<EveItemType, Int>>, overrideTotalAmountToCharges: Boolean) -> Unit,
) {
    // The active tournament's configuration wins; DefaultConfig applies only when there are no
    // active rules or they define no pack-for-battle configuration.
    val packForBattleConfig =
        IxlavikContext.tournaments.activeRules?.fittingRules?.packForBattleConfiguration
            ?: DefaultConfig

    // Recomputed only when the fit or the configuration changes.
    val suggestedItems = remember(fit, packForBattleConfig) {
        suggestedCargoItems(fit, packForBattleConfig)
    }
    // INCLUDE means listed and checked, SHOW means listed but unchecked, and HIDE means removed
    // from the list by a category checkbox; every suggestion starts as INCLUDE.
    val shouldAddCargoItem = remember {
        suggestedItems.map { it to SuggestedItemState.INCLUDE }.toMutableStateMap()
    }
    // Drives confirmEnabled: with no item in INCLUDE there is nothing to pack.
    val anythingIncluded by remember { derivedStateOf { shouldAddCargoItem.any { it.value == SuggestedItemState.INCLUDE } } }

    var durationText by remember {
        // A stored duration of 90000 ms shows up as "1.5" the next time the dialog opens, and one of
        // 600000 ms as "10".
        val defaultMinutes = IxlavikContext.settings.cargoPackingDialogBattleDuration / 60_000.0
        mutableStateOf(defaultMinutes.toString().removeSuffix(".0"))
    }
    val durationMillis by remember {
        derivedStateOf {
            // Accepts 0.25 to 1440 minutes inclusive, that is 15 seconds to 24 hours. Empty,
            // non-numeric or out-of-range text yields null, which marks the field as an error and
            // disables confirming. For example "2.5" becomes 150000 ms, while "0.1" becomes null.
            durationText.toDoubleOrNull()
                ?.takeIf { it in 0.25..(24 * 60).toDouble() }
                ?.toDuration(DurationUnit.MINUTES)
                ?.inWholeMilliseconds?.toInt()
        }
    }
    // Passed to onPack as overrideTotalAmountToCharges.
    var completeToAmount by remember { mutableStateOf(true) }
    val canPack = durationMillis != null && anythingIncluded

    // durationMillis, completeToAmount and the item map are read when the button is clicked, not
    // when the lambda is built, so only fit and onPack need to be keys.
    val onPackRemembered = remember(fit, onPack) {
        {
            val millis = durationMillis
            // Confirming is disabled while the duration is invalid, but the lambda still checks
            // for null before using it.
            if (millis != null) {
                // Stored first, so the next opening of the dialog starts from this duration even
                // though the amounts are computed afterwards.
                IxlavikContext.settings.cargoPackingDialogBattleDuration = millis

                // Sorting with the same comparator as the on-screen list hands onPack the items in
                // the order the user sees them.
                val sortedItems = shouldAddCargoItem
                    .filterValues { it == SuggestedItemState.INCLUDE }
                    .keys
                    .sortedWith(SuggestedItemComparator)

                onPack(computeChargeAmounts(fit, millis, sortedItems), completeToAmount)
            }
        }
    }
    InnerDialog(
        title = "Pack Cargohold for Battle",
        confirmText = "Add to Cargo",
        dismissText = "Close",
        onConfirm = onPackRemembered,
        onDismiss = onDismiss,
        confirmEnabled = canPack
    ) {
        Column(Modifier.size(400.dp, 480.dp)) {
            val suffixText =
                rememberAppendSuffixTransformation { text -> if (text.toString() == "1") "\u202fminute" else "\u202fminutes" }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Gets focus when the dialog opens, so the duration can be typed at once.
                IxlavikTheme.OutlinedTextField(
                    value = durationText,
                    onValueChange = { durationText = it },
                    modifier = Modifier
                        .width(180.dp)
                        .requestInitialFocus(),
                    label = { Text("Battle duration") },
                    isError = durationMillis == null,
                    visualTransformation = suffixText,
                    singleLine = true,
                )
                SwitchWithText(
                    text = "Complete to amount",
                    description = "When enabled, items will be added up to the required amount",
                    checked = completeToAmount,
                    onCheckedChange = { completeToAmount = it },
                    modifier = Modifier.weight(1f),
                )
            }

            // The category checkboxes write INCLUDE or HIDE into the same map that this list
            // reads.
            CategoriesFilter(suggestedItems, shouldAddCargoItem)

            Text(
                "Items",
                modifier = Modifier.padding(
                    top = IxlavikTheme.spacing.xlarge,
                    bottom = IxlavikTheme.spacing.xxsmall,
                ),
                style = IxlavikTheme.textStyles.mediumHeading
            )

            LazyColumnExt(Modifier.weight(1f).fillMaxWidth()) {
                // HIDE entries are left out, while SHOW and INCLUDE entries are both listed, in
                // the same order that packing uses.
                val listItems = shouldAddCargoItem
                    .filterValues { it != SuggestedItemState.HIDE }
                    .entries
                    .sortedWith { a, b -> SuggestedItemComparator.compare(a.key, b.key) }
                // Unchecking moves an item to SHOW, not HIDE, so it stays visible and can be
                // checked again; only category checkboxes hide items.
                items(listItems) { (item, state) ->
                    CheckboxedRow(
                        checked = state == SuggestedItemState.INCLUDE,
                        onCheckedChange = { checked ->
                            shouldAddCargoItem[item] =
                                if (checked) SuggestedItemState.INCLUDE else SuggestedItemState.SHOW
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(item.name)
                    }
                }
            }
        }
    }
}

/**
 * Fallback rules: every script and interdiction probe is allowed, and ammo is limited by tech
 * level, faction tier and weapon kind.
 */
private val DefaultConfig = object : PackForBattleConfiguration {
    context(EveData)
    override fun script(chargeType: ChargeType): Boolean = true

    context(EveData)
    override fun interdictionSphereLauncherProbe(chargeType: ChargeType): Boolean = true

    context(EveData)
    override fun ammo(
        shipType: ShipType,
        moduleType: ModuleType,
        chargeType: ChargeType
    ): Boolean = when {
        // Tech 1 and Tech 2 ammo is always allowed
        chargeType.isTech1Item() || chargeType.isTech2Item() -> true
        // Hybrid weapons: low-tier pirate ammo for capital-sized charges, otherwise the empire navy ammo matching the ship
        moduleType.isHybridWeapon() ->
            if (moduleType.chargeSize == ItemSize.CAPITAL)
                chargeType.isLowTierPirateFactionItem()
            else
                isEmpireFactionHybridChargeProperForShipType(shipType, chargeType)
        // Other weapons: any empire navy ammo
        else -> chargeType.isEmpireNavyFactionItem()
    }
}

/**
 * A set removes duplicates, such as the same ammo offered by several launchers. Because
 * mutableSetOf keeps insertion order, the returned list is in first-seen order; the dialog sorts
 * it anyway.
 */
private fun suggestedCargoItems(
    fit: Fit,
    config: PackForBattleConfiguration
): List<EveItemType> {
    val characterSkills = fit.character.skillSet

    val result: MutableSet<EveItemType> = mutableSetOf()
    with(IxlavikContext.eveData) {
        // Identical modules are handled once here; the counts per module are applied later, in
        // computeChargeAmounts.
        val modules = fit.modules.all.distinct()
        modules.forEach { module ->
            val moduleType = module.type
            result += chargesForModule(moduleType)
                .filter { charge ->
                    when {
                        // The first matching branch wins, so the skill check and the exclusions of
                        // cap boosters and auto-targeting missiles come before any category. A
                        // charge the character cannot use is never suggested, even when the
                        // configuration would allow it.
                        !fulfillsAllRequirements(characterSkills, charge) -> false
                        // Cap boosters are only added when loaded into a module (below)
                        charge.isCapBooster() -> false
                        charge.isAutoTargetingMissile() -> false
                        charge.isScript() -> config.script(charge)
                        charge.itemIsCommandBurstCharge() -> true
                        charge.itemIsScannerProbe() -> true
                        // Unlike command burst charges and scanner probes, these are subject to
                        // the configuration.
                        charge.itemIsInterdictionSphereLauncherProbe() ->
                            config.interdictionSphereLauncherProbe(charge)

                        charge.itemIsAmmo() ->
                            config.ammo(fit.ship.type, moduleType, charge)

                        else -> false
                    }
                }
            // The charge already loaded in such a module is added directly, bypassing both the
            // skill check and the configuration filter above.
            if (moduleType.isCapacitorBooster() || moduleType.isAncillaryShieldBooster()) {
                result.addNotNull(module.loadedCharge?.type)
            }
        }
        // Suggested for every fit, whatever modules it has.
        result += naniteRepairPaste()
    }
    result += fit.boosters.fitted.map { it.type }
    result += fit.implants.fitted.map { it.type }

    return result.toList()
}

/**
 * Boolean keys sort false before true, so after reversed() the items for which the earliest key
 * holds come first. The order is non-bomb ammo, then bombs, cap boosters, interdiction probes,
 * scripts, command burst charges, scanner probes, nanite repair paste, boosters and implants.
 * Within a category the order is Tech 1, then empire navy, then Tech 2, then the rest. The
 * reversal covers only this first comparator; the detail keys after then() stay ascending. Damage
 * is negated so that higher damage comes first, for example 50 before 40, and non-charges give
 * null keys, which sort before any value.
 */
private val SuggestedItemComparator: Comparator<EveItemType> = with(IxlavikContext.eveData) {
    compareBy<EveItemType>(
        // Categories first
        { it.itemIsAmmo() && !it.itemIsBomb() },
        { it.itemIsBomb() },
        { it.itemIsCapBooster() },
        { it.itemIsInterdictionSphereLauncherProbe() },
        { it.isScript() },
        { it.itemIsCommandBurstCharge() },
        { it.itemIsScannerProbe() },
        { it.itemIsNaniteRepairPaste() },
        { it is BoosterType },
        { it is ImplantType },
        // Ammo tiers
        { it.isTech1Item() },
        { it.isEmpireNavyFactionItem() },
        { it.isTech2Item() }
    ).reversed().then(
        // In more detail
        compareBy<EveItemType>(
            { (it as? ChargeType)?.totalDamage?.let { totalDamage -> -totalDamage } },
            { (it as? ChargeType)?.primaryDamageType },
            { (it as? ChargeType)?.capacitorBonus },
            { (it as? ChargeType)?.groupId },
            { it.name },
        )
    )
}

/**
 * Returns whether any of the given items matches the predicate; recomputed only when [items] changes.
 */
@Composable
private fun EveData.rememberAny(
    items: List<EveItemType>,
    predicate: EveData.(EveItemType) -> Boolean
): Boolean = remember(items) {
    items.any { predicate(it) }
}

/**
 * Shows one checkbox per item category. A checkbox is disabled when no suggested item falls into
 * its category, and toggling one sets every matching item to INCLUDE or HIDE.
 */
@Composable
private fun CategoriesFilter(
    allItems: List<EveItemType>,
    shouldAddCargoItem: MutableMap<EveItemType, SuggestedItemState>,
) {
    with(IxlavikContext.eveData) {
        // Each flag is worked out from allItems, so only categories that are actually present can
        // be toggled.
        val enableTech1AmmoSelector = rememberAny(allItems) { it.itemIsAmmo() && it.isTech1Item() }
        val enableFactionAmmoSelector =
            rememberAny(allItems) { it.itemIsAmmo() && it.isEmpireNavyFactionItem() }
        val enableElitePirateAmmoSelector =
            rememberAny(allItems) { it.itemIsAmmo() && it.isElitePirateFactionItem() }
        val enableTech2AmmoSelector = rememberAny(allItems) { it.itemIsAmmo() && it.isTech2Item() }
        val enableScriptsSelector = rememberAny(allItems) { it.isScript() }
        val enableCommandBurstSelector = rememberAny(allItems) { it.itemIsCommandBurstCharge() }
        val enableCapBoosterSelector = rememberAny(allItems) { it.itemIsCapBooster() }
        val enableInterdictionSphereProbeSelector =
            rememberAny(allItems) { it.itemIsInterdictionSphereLauncherProbe() }
        val enableBoostersSelector = rememberAny(allItems) { it is BoosterType }
        val enableImplantsSelector = rememberAny(allItems) { it is ImplantType }

        @Composable
        fun TypeCheckbox(
            text: String,
            state: MutableState<Boolean>,
            enabled: Boolean = true,
            filter: (EveItemType) -> Boolean,
            modifier: Modifier = Modifier,
        ) {
            // A disabled checkbox always shows as unchecked, whatever its stored state.
            val checked = state.value && enabled
            val onCheckedChange = remember(state, filter, allItems, shouldAddCargoItem) {
                { newValue: Boolean ->
                    state.value = newValue
                    // Every matching item is overwritten, so checking a category again re-includes
                    // items that were unchecked one by one. An item matched by several filters
                    // takes the state from whichever checkbox was toggled last.
                    allItems.filter(filter).forEach { item ->
                        shouldAddCargoItem[item] = if (newValue) SuggestedItemState.INCLUDE else SuggestedItemState.HIDE
                    }
                }
            }
            CheckboxedRow(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled,
                modifier = modifier.fillMaxWidth(),
            ) { Text(text) }
        }

        // These flags only drive the checkbox display; the real selection lives in
        // shouldAddCargoItem. They all start true, matching the dialog's start with every item
        // included.
        val showTech1Ammo = remember { mutableStateOf(true) }
        val showFactionAmmo = remember { mutableStateOf(true) }
        val showElitePirateAmmo = remember { mutableStateOf(true) }
        val showTech2Ammo = remember { mutableStateOf(true) }
        val showScripts = remember { mutableStateOf(true) }
        val showCommandBurstCharges = remember { mutableStateOf(true) }
        val showCapBoosters = remember { mutableStateOf(true) }
        val showInterdictionSphereProbes = remember { mutableStateOf(true) }
        val showBoosters = remember { mutableStateOf(true) }
        val showImplants = remember { mutableStateOf(true) }

        Text(
            "Categories",
            modifier = Modifier.padding(
                top = IxlavikTheme.spacing.xlarge,
                bottom = IxlavikTheme.spacing.xxsmall,
            ),
            style = IxlavikTheme.textStyles.mediumHeading
        )

        // Two columns, each as wide as its longest label.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.width(IntrinsicSize.Max)) {
                TypeCheckbox(
                    "Tech 1 Ammo",
                    showTech1Ammo,
                    enableTech1AmmoSelector,
                    filter = { it.itemIsAmmo() && it.isTech1Item() }
                )

                TypeCheckbox(
                    "Faction Ammo",
                    showFactionAmmo,
                    enableFactionAmmoSelector,
                    filter = { it.itemIsAmmo() && it.isEmpireNavyFactionItem() }
                )

                TypeCheckbox(
                    "Pirate Ammo",
                    showElitePirateAmmo,
                    enableElitePirateAmmoSelector,
                    filter = { it.itemIsAmmo() && it.isElitePirateFactionItem() }
                )

                TypeCheckbox(
                    "Tech 2 Ammo",
                    showTech2Ammo,
                    enableTech2AmmoSelector,
                    filter = { it.itemIsAmmo() && it.isTech2Item() }
                )

                TypeCheckbox(
                    "Scripts",
                    showScripts,
                    enableScriptsSelector,
                    filter = { it.isScript() }
                )
            }

            Column(Modifier.width(IntrinsicSize.Max)) {
                TypeCheckbox(
                    "Command Burst Charges",
                    showCommandBurstCharges,
                    enableCommandBurstSelector,
                    filter = { it.itemIsCommandBurstCharge() }
                )

                TypeCheckbox(
                    "Cap Boosters",
                    showCapBoosters,
                    enableCapBoosterSelector,
                    filter = { it.itemIsCapBooster() }
                )

                TypeCheckbox(
                    "Interdiction Probes",
                    showInterdictionSphereProbes,
                    enableInterdictionSphereProbeSelector,
                    filter = { it.itemIsInterdictionSphereLauncherProbe() }
                )

                TypeCheckbox(
                    "Boosters",
                    showBoosters,
                    enableBoostersSelector,
                    filter = { it is BoosterType }
                )

                TypeCheckbox(
                    "Implants",
                    showImplants,
                    enableImplantsSelector,
                    filter = { it is ImplantType }
                )
            }
        }
    }
}

context(EveData)
/**
 * Each of these item helpers accepts any EveItemType and is false for anything that is not a
 * charge, so filters and comparators can apply them to boosters and implants too.
 */
private fun EveItemType.itemIsAmmo() = this is ChargeType && isAmmo()

context(EveData)
private fun EveItemType.itemIsCapBooster() = this is ChargeType && isCapBooster()

context(EveData)
private fun EveItemType.itemIsNaniteRepairPaste() = this is ChargeType && isNaniteRepairPaste()

/**
 * Decided by name alone, needing no EveData: any charge whose name contains "Script", with case
 * counting.
 */
private fun EveItemType.isScript() = this is ChargeType && "Script" in this.name

context(EveData)
private fun EveItemType.itemIsCommandBurstCharge() = this is ChargeType && isCommandBurstCharge()

context(EveData)
private fun EveItemType.itemIsInterdictionSphereLauncherProbe() =
    this is ChargeType && isInterdictionSphereLauncherProbe()

context(EveData)
private fun EveItemType.itemIsScannerProbe() = this is ChargeType && isScannerProbe()

context(EveData)
private fun EveItemType.itemIsBomb() = this is ChargeType && isBomb()

//region Item amount computation

private fun computeChargeAmounts(
    fit: Fit,
    durationMillis: Int,
    items: List<EveItemType>
): Collection<Pair<EveItemType, Int>> {
    // Uses every entry of fit.modules.all, without the distinct() used when suggesting, so each
    // entry adds its own share.
    val context = AmountContext(fit, fit.modules.all, durationMillis)
    return with(IxlavikContext.eveData) {
        // The order of branches matters: ammo is tested first, so an item that is ammo and also
        // matches a later predicate is counted as ammo. The casts hold because each predicate
        // requires ChargeType, and items that match no branch are dropped from the result.
        items.mapNotNull { item ->
            val amount: Int = when {
                item.itemIsAmmo() -> ammoAmount(context, item as ChargeType)
                item.itemIsCapBooster() -> capBoosterAmount(context, item as ChargeType)
                item.isScript() -> scriptAmount(context, item as ChargeType)
                item.itemIsCommandBurstCharge() -> commandBurstChargeAmount(context, item as ChargeType)
                item.itemIsNaniteRepairPaste() -> naniteRepairPasteAmount(context, item as ChargeType)
                item.itemIsScannerProbe() -> scannerProbeAmount(context, item as ChargeType)
                // Each launcher cycle uses up a probe, like ammo
                item.itemIsInterdictionSphereLauncherProbe() -> ammoAmount(context, item as ChargeType)
                item is BoosterType -> boosterAmount(context, item)
                item is ImplantType -> implantAmount(context, item)
                else -> return@mapNotNull null
            }
            item to amount
        }
    }
}

/**
 * Charges one module uses over the battle, assuming it fires back to back and reloads whenever its
 * clip empties. Module durations are combined with durationMillis directly, so they are treated as
 * milliseconds.
 */
private fun standardAmount(durationMillis: Int, module: Module, charge: ChargeType): Int {
    // A module with no activation duration, or with no known clip size for this charge, needs
    // none.
    val cycleDuration =
        module.activationDuration?.value ?: return 0
    val clipSize = maxLoadedChargeAmount(module.type, charge) ?: return 0
    // A module that states no consumption uses one charge per activation.
    val chargesConsumedPerActivation = module.type.chargesConsumed ?: 1

    val reactivationDelay = module.reactivationDelay?.value ?: 0.0
    val totalCycleDuration = cycleDuration + reactivationDelay

    val reloadDuration = module.reloadTime?.value ?: 0.0
    val clipDuration = clipSize / chargesConsumedPerActivation * totalCycleDuration
    val cycleClipsDuration = clipDuration + reloadDuration

    // Example: a 2000 ms cycle, a 40-charge clip, 1 charge per cycle, no reactivation delay and a
    // 10000 ms reload give an 80000 ms clip and a 90000 ms period. A 600000 ms battle then has 6
    // full periods, with 60000 ms left over.
    val fullCycles = floor(durationMillis / cycleClipsDuration)
    val remainingDuration = durationMillis - fullCycles * cycleClipsDuration

    // The leftover time is capped at clipDuration because anything beyond it is spent reloading.
    // In the example, 6 × 40 + 60000 / 2000 = 270 charges.
    return (fullCycles * clipSize + chargesConsumedPerActivation *
            min(remainingDuration, clipDuration) / totalCycleDuration).roundToInt()
}

/**
 * Summed over each module able to load the charge; the amount depends on whether the charge is a
 * crystal and whether it takes damage.
 */
private fun ammoAmount(context: AmountContext, charge: ChargeType): Int {
    return context.modules.sumOf { module ->
        if (!module.type.canLoadCharge(charge)) return@sumOf 0
        // null means the charge is not a crystal and is consumed per cycle; false means a crystal
        // that never wears out.
        when (charge.crystalGetsDamaged) {
            null -> standardAmount(context.durationMillis, module, charge)
            // An undamaged crystal lasts the whole battle, so each module needs one.
            false -> 1
            true -> {
                val cycleDuration = module.activationDuration ?: return@sumOf 0
                val volatilityChance = charge.crystalVolatilityChance ?: return@sumOf 0
                val volatilityDamage = charge.crystalVolatilityDamage ?: return@sumOf 0
                val cyclesPerCrystal = crystalLifeExpectancyCycles(volatilityChance, volatilityDamage)
                // Example: a 5000 ms cycle and a life of 1000 cycles give 5000000 ms per crystal,
                // so a 600000 ms battle needs ceil(0.12) = 1 crystal per module.
                ceil(context.durationMillis / (cycleDuration.value * cyclesPerCrystal)).toInt()
            }
        }
    }
}

/**
 * Only modules that already have this exact charge loaded count, matching how suggestedCargoItems
 * adds cap boosters.
 */
private fun capBoosterAmount(context: AmountContext, charge: ChargeType): Int {
    return context.modules.sumOf { module ->
        if (module.loadedCharge?.type != charge) return@sumOf 0
        standardAmount(context.durationMillis, module, charge)
    }
}

/**
 * One script per module that can load it, whatever the battle length.
 */
private fun scriptAmount(context: AmountContext, charge: ChargeType): Int {
    return context.modules.count { module -> module.type.canLoadCharge(charge) }
}

/**
 * Same consumption model as ammo, summed over each burst module that can load this charge.
 */
private fun commandBurstChargeAmount(context: AmountContext, charge: ChargeType): Int {
    return context.modules.sumOf { module ->
        if (!module.type.canLoadCharge(charge)) return@sumOf 0
        standardAmount(context.durationMillis, module, charge)
    }
}

private fun naniteRepairPasteAmount(context: AmountContext, charge: ChargeType): Int {
    // Paste for repairing heat damage, per rack: the square root of overloadable modules × fitted
    // modules × 20, per minute. A rack with 3 fitted modules, 2 of them overloadable, gives
    // sqrt(120) ≈ 10.95 per minute. Empty slots are null, so they count toward neither figure.
    val amountPerMinuteForHeatRepair = ModuleSlotType.entries.sumOf {
        val slots = context.fit.modules.slotsInRack(it)
        val slotsWithOverloadableModules = slots.count { module -> module?.type?.isOverloadable == true }
        val fittedSlots = slots.count { module -> module != null }
        sqrt(slotsWithOverloadableModules * fittedSlots * 20.0)
    }
    // Rounded once after summing every rack: the 10.95 per minute over 10 minutes gives 110.
    val amountForHeatRepair = (context.durationMillis / 60e3 * amountPerMinuteForHeatRepair).roundToInt()

    // Added on top: paste consumed as a charge by any module that can load it.
    val amountAsCharge = context.modules.sumOf { module ->
        if (!module.type.canLoadCharge(charge)) return@sumOf 0
        standardAmount(context.durationMillis, module, charge)
    }

    return amountForHeatRepair + amountAsCharge
}

private fun scannerProbeAmount(context: AmountContext, charge: ChargeType): Int {
    // A fixed 8 probes for each launcher able to load them, whatever the battle length.
    return 8 * context.modules.count { module -> module.type.canLoadCharge(charge) }
}

/**
 * Uses the first fitted booster of this type; if none of that type is fitted, none are packed.
 */
private fun boosterAmount(context: AmountContext, boosterType: BoosterType): Int {
    val booster =
        context.fit.boosters.fitted.firstOrNull { it.type == boosterType } ?: return 0
    // One dose per booster duration, rounded up: a 600000 ms battle with an 1800000 ms booster
    // needs ceil(0.33) = 1.
    return ceil(context.durationMillis / booster.duration.value).roundToInt()
}

/**
 * Always one per implant type, whatever the battle length.
 */
private fun implantAmount(context: AmountContext, implantType: ImplantType): Int = 1

//endregion
