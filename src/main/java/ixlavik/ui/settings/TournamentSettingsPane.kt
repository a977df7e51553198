/*
 * Builds a settings screen with two stacked sections: one picks the active tournament and one
 * edits the four composition export templates. Every control reads its current value from
 * IxlavikContext.settings while composing and writes changes back to that same settings object in
 * its change callback, rather than keeping local state. The template editor is generic: each call
 * passes a getter and an updater for one field of CompositionExportTemplatesSettings, and the
 * editor replaces the whole templates object on each edit.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.widgets.DropdownField
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

@Composable
fun TournamentSettingsPane() {
	Column(
		modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
		verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxlarge),
		horizontalAlignment = Alignment.Start
	) {
		ActiveTournamentSection()
		CompositionExportTemplatesSection()
	}
}

@Composable
private fun ActiveTournamentSection() {
	// The first entry (null) stands for "no active tournament"
	val tournamentDescriptors = remember {
		// Remembered without keys, so the list holds the map's values as they were when this
		// section first entered composition.
		buildList<TournamentDescriptor?> {
			add(null)
			addAll(tournamentDescriptorById.values)
		}
	}
	
	val activeTournamentId = IxlavikContext.settings.activeTournamentId
	
	// A null stored id, or one missing from the map, gives null here, so the dropdown shows
	// "None". For example, a saved id that is no longer in tournamentDescriptorById displays as
	// "None".
	val activeTournamentDescriptor = activeTournamentId?.let {
		tournamentDescriptorById[it]
	}
	
	Column {
		Text("Active Tournament", style = IxlavikTheme.textStyles.mediumHeading)
		
		Spacer(Modifier.height(IxlavikTheme.spacing.xsmall))
		
		// Choosing "None" stores a null id and any other entry stores its descriptor's id; the
		// callback's first argument is ignored.
		DropdownField(
			values = tournamentDescriptors,
			value = activeTournamentDescriptor,
			onValueChange = { _, descriptor ->
				IxlavikContext.settings.activeTournamentId = descriptor?.id
			},
			valueAsString = { it?.name ?: "None" },
			modifier = Modifier.width(200.dp)
		)
		
		Spacer(Modifier.height(IxlavikTheme.spacing.small))
		
		Text("Active tournament will affect the following:", style = IxlavikTheme.textStyles.detailedText())
		
		Spacer(Modifier.height(IxlavikTheme.spacing.xxxsmall))
		
		Text(
			" • Only tournament-legal ships will appear in the \"New Fit\" dialog.\n" +
				" • Only tournament-legal items (e.g. modules) will be suggested for completion in the fit editor.\n" +
				" • Illegal items, or combinations of items that are illegal, will be highlighted in red in the fit editor.\n" +
				" • Tournament-appropriate charges (e.g. ammo) will be auto-loaded into new modules.\n" +
				" • \"Pack Cargohold for Battle\" dialog will not suggest tournament-inappropriate items.  ",
			style = IxlavikTheme.textStyles.detailedText()
		)
	}
}

@Composable
private fun CompositionExportTemplatesSection() {
	Column {
		Text(
			"Composition Export Templates", style = IxlavikTheme.textStyles.mediumHeading
		)
		
		Spacer(Modifier.height(IxlavikTheme.spacing.larger))
		
		// Each editor gets a getter for one template field and an updater that copies the settings
		// with only that field replaced, so the other three templates stay as they were.
		CompositionExportTemplateSettingEditor(
			label = "Title Template",
			replacementTokens = listOf(
				"compName" to "Composition name"
			),
			template = { templates ->
				templates.compositionExportTitleTemplate
			},
			templatesWithUpdatedTemplate = { settings, newValue ->
				settings.copy(compositionExportTitleTemplate = newValue)
			}
		)
		
		CompositionExportTemplateSettingEditor(
			label = "Ship Template",
			replacementTokens = listOf(
				"shipCount" to "Number of identical ships in the composition",
				"shipName" to "Ship name",
				"shipShortName" to "Short ship name",
				"fitName" to "Name of the associated fit",
				"eftFit(sections)" to "EFT export of the associated fit, where 'sections' specifies which sections to include via a comma-separated list of 'charges', 'implants', 'boosters', 'cargo' and 'mutations'"
			),
			template = { templates ->
				templates.compositionExportShipTemplate
			},
			templatesWithUpdatedTemplate = { settings, newValue ->
				settings.copy(compositionExportShipTemplate = newValue)
			}
		)
		
		CompositionExportTemplateSettingEditor(
			label = "Utility Template",
			replacementTokens = listOf(
				"utilityCount" to "Number of utilities of the corresponding kind",
				"utilityName" to "Utility name",
				"utilitySummary" to "Utility summary"
			),
			template = { templates ->
				templates.compositionExportUtilityTemplate
			},
			templatesWithUpdatedTemplate = { settings, newValue ->
				settings.copy(compositionExportUtilityTemplate = newValue)
			}
		)
		
		CompositionExportTemplateSettingEditor(
			label = "Notes Template",
			replacementTokens = listOf(
				"note" to "Composition note"
			),
			template = { templates ->
				templates.compositionExportNotesTemplate
			},
			templatesWithUpdatedTemplate = { settings, newValue ->
				settings.copy(compositionExportNotesTemplate = newValue)
			}
		)
	}
}

@Composable
private fun CompositionExportTemplateSettingEditor(
	label: String,
	replacementTokens: List<Pair<String, String>>,
	template: (CompositionExportTemplatesSettings) -> String,
	templatesWithUpdatedTemplate: (CompositionExportTemplatesSettings, String) -> CompositionExportTemplatesSettings
) {
	// Read fresh from settings on each composition, so the text field always shows the stored
	// template.
	val templateValue = template(IxlavikContext.settings.compositionExportTemplates)
	
	IxlavikTheme.TextField(
		value = templateValue,
		onValueChange = { newValue ->
			IxlavikContext.settings.compositionExportTemplates = templatesWithUpdatedTemplate(
				IxlavikContext.settings.compositionExportTemplates,
				newValue
			)
		},
		modifier = Modifier.fillMaxWidth(),
		label = {
			Text(label)
		},
		minLines = 2
	)
	
	Spacer(Modifier.height(IxlavikTheme.spacing.xxxsmall))
	
	Text(
		replacementTokens.joinToString("\n") { (token, tokenDescription) ->
			"• \$$token\$: $tokenDescription"
		},
		style = IxlavikTheme.textStyles.detailedText()
	)
	
	// The section's Column has no arrangement spacing, so this trailing spacer is what separates
	// one editor from the next.
	Spacer(Modifier.height(IxlavikTheme.spacing.larger))
}
