/*
 * Holds the field screen's fixed Russian captions and one icon as ready-made composable lambdas,
 * so callers pass a stored reference into a Compose slot instead of writing an inline Text. Each
 * value is a val on a singleton, so every read returns the same lambda instance. Values typed
 * RowScope.() -> Unit fit row-content slots such as a Material 3 Button's content. Those typed ()
 * -> Unit fit plain slots such as a dialog title or a text field label. The texts are literals,
 * not string resources, so they do not follow the device locale.
 */
package com.renlenia.app.field

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.renlenia.app.R

/**
 * The object is created on first access to any member, with every value built in declaration
 * order. Each is only a lambda, so nothing is composed until a slot invokes it.
 */
internal object FieldScreenLabels {
  /**
   * The RowScope receiver is unused in the body and only sets the type. That type lets the value
   * go where row content is required, but it cannot be passed to a plain () -> Unit slot without a
   * wrapper.
   */
  internal val retrySaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить сохранение")
  }

  internal val closeMessageLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть сообщение")
  }

  internal val syncLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Синхронизация")
  }

  /**
   * Unlike the others, this draws a drawable resource. painterResource must run inside
   * composition, and that holds because it only runs when a slot invokes the lambda. The content
   * description is the icon's only text for accessibility services.
   */
  internal val moreIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.renlenia_more),
      contentDescription = "Ещё"
    )
  }

  internal val openArchiveLabel: @Composable () -> Unit = {
    Text(text = "Открыть архив")
  }

  internal val profileLabel: @Composable () -> Unit = {
    Text(text = "Профиль")
  }

  internal val searchCardLabel: @Composable () -> Unit = {
    Text(text = "Найти карточку")
  }

  internal val newMeasurementLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Новый замер")
  }

  internal val createAndSaveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Создать и сохранить")
  }

  internal val cancelCreateLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val newCardTitle: @Composable () -> Unit = {
    Text(text = "Новая карточка")
  }

  internal val cardTitlePlaceholder: @Composable () -> Unit = {
    Text(text = "Название, например Рама площадки №3")
  }

  /**
   * Long text with no maxLines or overflow setting, so it wraps onto as many lines as the slot's
   * width needs.
   */
  internal val autoSaveHint: @Composable () -> Unit = {
    Text(
      text = "После создания изменения сохраняются автоматически. Пустое название заменим датой замера."
    )
  }

  /**
   * Several confirm and cancel captions repeat the same text across dialogs but are separate vals.
   * Rewording one dialog's button therefore leaves the others unchanged.
   */
  internal val confirmDeleteCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val cancelDeleteCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val deleteCardQuestion: @Composable () -> Unit = {
    Text(text = "Удалить карточку?")
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить")
  }

  /**
   * The arrow is a character in the literal, not an icon, so it scales and colours with the text.
   */
  internal val allCardsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "← Все карточки")
  }

  internal val exportLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Экспорт")
  }

  /**
   * Typed () -> Unit, unlike exportLabel above, so this and the next caption fit plain text slots
   * rather than row content.
   */
  internal val exportPdfLabel: @Composable () -> Unit = {
    Text(text = "Отправить PDF с размерами и расчётом")
  }

  internal val exportZipLabel: @Composable () -> Unit = {
    Text(text = "Архив карточки с исходными вложениями")
  }

  internal val titleLabel: @Composable () -> Unit = {
    Text(text = "Название")
  }

  internal val noteLabel: @Composable () -> Unit = {
    Text(text = "Заметка к замеру")
  }

  internal val addPhotoLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Фото с телефона")
  }

  internal val takePhotoLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Снять камерой")
  }

  internal val addPdfLabel: @Composable RowScope.() -> Unit = {
    Text(text = "+ Чертёж PDF")
  }

  internal val openAndMarkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть и подписать")
  }

  internal val deleteAssetLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить вложение")
  }

  internal val geometryLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Уклон, диагональ и угол реза")
  }

  internal val deleteCalculationLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить расчёт из карточки")
  }

  internal val attachToProjectLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Прикрепить к объекту компании")
  }

  internal val loadBomLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить эту ведомость в общий раздел")
  }

  internal val copyCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Создать копию карточки")
  }

  internal val deleteCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить карточку")
  }

  internal val cancelDeleteAssetLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val confirmDeleteAssetLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val deleteAssetQuestion: @Composable () -> Unit = {
    Text(text = "Удалить вложение и его пометки?")
  }

  internal val confirmDeleteCalculationLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val cancelDeleteCalculationLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val deleteCalculationQuestion: @Composable () -> Unit = {
    Text(text = "Удалить расчёт?")
  }

  /**
   * This group declares confirm before question, unlike the other dialog groups. The order has no
   * effect because each value is read by name.
   */
  internal val confirmAttachBomLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Приложить")
  }

  internal val attachBomQuestion: @Composable () -> Unit = {
    Text(text = "Заменить ведомость в карточке?")
  }

  internal val cancelAttachBomLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val confirmLoadBomLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить")
  }

  internal val cancelLoadBomLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val loadBomQuestion: @Composable () -> Unit = {
    Text(text = "Заменить общую ведомость?")
  }

  internal val saveCalculationLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal val cancelSaveCalculationLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val saveCalculationTitle: @Composable () -> Unit = {
    Text(text = "Сохранить расчёт в карточку")
  }

  internal val cardTitleLabel: @Composable () -> Unit = {
    Text(text = "Название карточки")
  }

  internal val saveBomCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить карточку")
  }

  internal val cancelSaveBomCardLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val saveBomCardTitle: @Composable () -> Unit = {
    Text(text = "Сохранить ведомость как карточку")
  }

  /**
   * Same text as titleLabel but a distinct value, so either can be reworded without changing the
   * other.
   */
  internal val bomCardTitleLabel: @Composable () -> Unit = {
    Text(text = "Название")
  }
}
