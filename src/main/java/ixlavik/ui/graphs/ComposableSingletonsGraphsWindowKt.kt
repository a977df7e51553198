package ixlavik.ui.graphs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.FitHandle

/**
 * Each lambda is held in a val of an object, so it is built once and the same instance is reused
 * on every call and recomposition.
 */
internal object ComposableSingletonsGraphsWindowKt {
    /**
     * Lambdas 1 through 16 pass their FitHandle unchanged to a single pane and do nothing else.
     */
    val lambda_1: @Composable ((FitHandle) -> Unit) = {
                DamageOverTimeGraphPane(
                    it
                )
            }
    val lambda_2: @Composable ((FitHandle) -> Unit) = {
                AlphaStrikeGraphPane(
                    it
                )
            }
    val lambda_3: @Composable ((FitHandle) -> Unit) = {
                TurretDamageOverRangeGraphPane(
                    it
                )
            }
    val lambda_4: @Composable ((FitHandle) -> Unit) = {
                AlphaStrikeMissilesGraphPane(
                    it
                )
            }
    val lambda_5: @Composable ((FitHandle) -> Unit) = {
                AlphaStrikeProjectilesGraphPane(
                    it
                )
            }
    val lambda_6: @Composable ((FitHandle) -> Unit) = {
                MissileExtentsGraphPane(
                    it
                )
            }
    val lambda_7: @Composable ((FitHandle) -> Unit) = {
                MissileDamageOverTimeGraphPane(
                    it
                )
            }
    val lambda_8: @Composable ((FitHandle) -> Unit) = {
                LauncherDamageOverRangeGraphPane(
                    it
                )
            }
    val lambda_9: @Composable ((FitHandle) -> Unit) = {
                MissileRangeDisruptionGraphPane(
                    it
                )
            }
    val lambda_10: @Composable ((FitHandle) -> Unit) = {
                MNMissileRangeEffectivenessPane(
                    it
                )
            }
    val lambda_11: @Composable ((FitHandle) -> Unit) = {
                CapacitorLevelGraphPane(
                    it
                )
            }
    val lambda_12: @Composable ((FitHandle) -> Unit) = {
                CapacitorRegenerationGraphPane(
                    it
                )
            }

    val lambda_13: @Composable ((FitHandle) -> Unit) = {
                ShieldRegenerationGraphPane(
                    it
                )
            }

    val lambda_14: @Composable ((FitHandle) -> Unit) = {
                SpeedGraphPane(
                    it
                )
            }

    val lambda_15: @Composable ((FitHandle) -> Unit) = {
                DistanceTravelledGraphPane(
                    it
                )
            }

    val lambda_16: @Composable ((FitHandle) -> Unit) = {
                LockTimeGraphPane(
                    it
                )
            }
    /**
     * The handle is accepted so the type matches the other panes, but it is ignored because this
     * pane takes no argument.
     */
    val lambda_17: @Composable ((FitHandle) -> Unit) = {
                GenericEffectGraphPane()
            }
    /**
     * The graph and its number go to RecentEsfGraph unchanged.
     */
    val lambda_18: @Composable (GridScope.GridRowScope.(GraphSource, Int) -> Unit) = { graph, number ->
            RecentEsfGraph(graph, number)
        }
    /**
     * Fixed text that takes no input, so one instance serves every use.
     */
    val lambda_19: @Composable (GridScope.GridCellScope.() -> Unit) =  {
            Text(text = "No graphs saved")
        }
    /**
     * The FitHandle is ignored, and only the given text is shown.
     */
    val lambda_20: @Composable (RowScope.(FitHandle, String) -> Unit) = { _, text ->
            Text(text = text)
        }
}
