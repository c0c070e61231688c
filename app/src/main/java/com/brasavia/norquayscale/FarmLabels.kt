package com.brasavia.norquayscale

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun FarmBarTitle() = Text("Farm & crew")
@Composable internal fun ServerEditLabel() = Text("Change sync server")
@Composable internal fun ServerUrlLabel() = Text("Sync server URL")
@Composable internal fun SaveLabel() = Text("Save")
@Composable internal fun CancelLabel() = Text("Cancel")
@Composable internal fun SyncNowLabel() = Text("Sync now")
@Composable internal fun LeaveFarmPromptLabel() = Text("Leave this farm")
@Composable internal fun KeepFarmLabel() = Text("Stay")
@Composable internal fun ConfirmLeaveLabel() = Text("Leave")
@Composable internal fun CopyCodeLabel() = Text("Copy")
@Composable internal fun JoinFarmLabel() = Text("Join a farm with a code")
@Composable internal fun CreateFarmLabel() = Text("Start a new farm")
@Composable internal fun JoinCodeLabel() = Text("6-letter code")
@Composable internal fun JoinNameLabel() = Text("Your name")
@Composable internal fun JoinNameHint() = Text("Shown to the owner")
@Composable internal fun BackLabel() = Text("Back")
@Composable internal fun JoinLabel() = Text("Join")
@Composable internal fun FarmNameLabel() = Text("Farm name")
@Composable internal fun OwnerNameLabel() = Text("Your name")
@Composable internal fun OwnerNameHint() = Text("Shown to your crew")
@Composable internal fun CreateLabel() = Text("Start farm")
