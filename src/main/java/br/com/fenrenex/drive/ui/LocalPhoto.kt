package br.com.fenrenex.drive.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.fenrenex.drive.R
import br.com.fenrenex.drive.ui.theme.FenreNexColors
import java.io.File
import java.text.DateFormat
import java.util.Date

/** A saved photo from app storage with the time it was taken; an unreadable file shows only the time. */
@Composable
fun LocalPhoto(file: File) {
    // Decoded once per file and modification time, not on every recomposition.
    val bitmap = remember(file.path, file.lastModified()) { BitmapFactory.decodeFile(file.path) }
    Column(Modifier.fillMaxWidth().testTag("local-photo")) {
        bitmap?.let {
            Image(
                it.asImageBitmap(),
                contentDescription = stringResource(R.string.ui_recorded_image),
                modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(14.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Text(
            stringResource(R.string.ui_photo_captured_at, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(file.lastModified()))),
            color = FenreNexColors.textMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
        )
    }
}
