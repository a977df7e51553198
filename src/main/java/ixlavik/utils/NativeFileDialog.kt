/*
 * Shows the platform's AWT file dialog from Compose so the user can pick one file to open or save,
 * and passes the result to a callback. The read and write variants differ only in the LOAD or SAVE
 * mode and the suggested name. Both hand off to NativeFilePickerDialog, which builds the dialog
 * inside AwtWindow over the current window. extensionFilenameFilter builds a filter that either
 * variant can take.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.AwtWindow
import compose.utils.LocalWindow
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

@Composable
fun NativeReadFilePickerDialog(
  title: String,
  filenameFilter: FilenameFilter? = null,
  onCompletedSelecting: (File?) -> Unit
) = NativeFilePickerDialog(
  title = title,
  file = null,
  mode = FileDialog.LOAD,
  filenameFilter = filenameFilter,
  onCompletedSelecting
)

@Composable
fun NativeWriteFilePickerDialog(
  title: String,
  suggestedFilename: String? = null,
  filenameFilter: FilenameFilter? = null,
  onCompletedSelecting: (File?) -> Unit
) = NativeFilePickerDialog(
  title = title,
  file = suggestedFilename,
  mode = FileDialog.SAVE,
  filenameFilter = filenameFilter,
  onCompletedSelecting
)

@Composable
fun NativeFilePickerDialog(
  title: String,
  file: String?,
  mode: Int,
  filenameFilter: FilenameFilter? = null,
  onCompletedSelecting: (File?) -> Unit
) {
  // The current window must be a Frame, or this cast throws.
  val parent = LocalWindow.current as Frame
  AwtWindow(
    create = {
      object : FileDialog(parent, title, mode) {
        // The dialog is modal, so super.setVisible(true) returns only once the user is done
        override fun setVisible(value: Boolean) {
          super.setVisible(value)
          // The callback runs only when the dialog is shown, not when it is hidden. It receives
          // null when no file was chosen, because the files array is then empty.
          if (value) onCompletedSelecting(files.firstOrNull())
        }
      }.apply {
        setFile(file)
        this.filenameFilter = filenameFilter
        // With single selection, the callback gets at most one file.
        isMultipleMode = false
        pack()
        setLocationRelativeTo(parent)
      }
    },
    dispose = FileDialog::dispose
  )
}

/**
 * The dot is added here, so extensions are passed without it. For example, (true, "txt") accepts
 * "Notes.TXT" but not "txt".
 */
fun extensionFilenameFilter(ignoreCase: Boolean, vararg extensions: String) =
  FilenameFilter { _, name ->
    name != null && extensions.any { name.endsWith(".$it", ignoreCase) }
  }
