package com.renlenia.app.field

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import com.renlenia.app.R

/**
 * Shared composable lambdas kept as vals, so each is built once and the same instance is passed on
 * every recomposition. Every entry captures nothing, which is what makes sharing one instance
 * across all callers possible. A label that needs a parameter or state cannot live here. Callers
 * refer to these names directly, so renaming an entry means updating each use site.
 */
internal object ComposableSingletons {
  /**
   * Entries typed RowScope.() -> Unit fit only slots whose content runs in a RowScope, such as
   * button content. The plain () -> Unit entries suit slots like titles, labels and text. Swapping
   * an entry between the two shapes breaks the slot it is passed to.
   */
  internal val lambda_2046124142: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить сохранение")
  }

  internal val lambda_1370551209: @Composable RowScope.() -> Unit = {
    Text(text = "Закрыть сообщение")
  }

  internal val lambda_599271987: @Composable RowScope.() -> Unit = {
    Text(text = "Синхронизация")
  }

  /**
   * painterResource is composable, so the painter has to be resolved inside this lambda during
   * composition; it cannot be loaded once into a plain val. contentDescription gives the icon-only
   * control a spoken label for accessibility services.
   */
  internal val lambda_1623777895: @Composable () -> Unit = {
    Icon(
      painter = painterResource(R.drawable.renlenia_more),
      contentDescription = "Ещё"
    )
  }

  internal val lambda_257138992: @Composable () -> Unit = {
    Text(text = "Открыть архив")
  }

  internal val lambda_243404651: @Composable () -> Unit = {
    Text(text = "Профиль")
  }

  internal val lambda_826767381: @Composable () -> Unit = {
    Text(text = "Найти карточку")
  }

  internal val lambda_1269976959: @Composable RowScope.() -> Unit = {
    Text(text = "Новый замер")
  }

  internal val lambda_702768416: @Composable RowScope.() -> Unit = {
    Text(text = "Создать и сохранить")
  }

  /**
   * Several entries carry the same text, "Отмена" or "Удалить". Each use site refers to its own
   * val, so changing one of them leaves the other dialogs' labels as they are.
   */
  internal val lambda_204211614: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_2118994521: @Composable () -> Unit = {
    Text(text = "Новая карточка")
  }

  internal val lambda_1583041154: @Composable () -> Unit = {
    Text(text = "Название, например Рама площадки №3")
  }

  /**
   * This text tells the user that edits save automatically after creation and that an empty title
   * is replaced by the measurement date. Keep it matching whatever the card-creation flow actually
   * does.
   */
  internal val lambda_11867151: @Composable () -> Unit = {
    Text(
      text = "После создания изменения сохраняются автоматически. Пустое название заменим датой замера."
    )
  }

  internal val lambda_1740180497: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val lambda_1700247341: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_1399489224: @Composable () -> Unit = {
    Text(text = "Удалить карточку?")
  }

  internal val lambda_1575939776: @Composable RowScope.() -> Unit = {
    Text(text = "Повторить")
  }

  internal val lambda_1424828810: @Composable RowScope.() -> Unit = {
    Text(text = "← Все карточки")
  }

  internal val lambda_2021644434: @Composable RowScope.() -> Unit = {
    Text(text = "Экспорт")
  }

  internal val lambda_882502186: @Composable () -> Unit = {
    Text(text = "Отправить PDF с размерами и расчётом")
  }

  internal val lambda_1769136435: @Composable () -> Unit = {
    Text(text = "Архив карточки с исходными вложениями")
  }

  internal val lambda_1410369463: @Composable () -> Unit = {
    Text(text = "Название")
  }

  internal val lambda_419903232: @Composable () -> Unit = {
    Text(text = "Заметка к замеру")
  }

  internal val lambda_1360781118: @Composable RowScope.() -> Unit = {
    Text(text = "+ Фото с телефона")
  }

  internal val lambda_2102273600: @Composable RowScope.() -> Unit = {
    Text(text = "Снять камерой")
  }

  internal val lambda_307219337: @Composable RowScope.() -> Unit = {
    Text(text = "+ Чертёж PDF")
  }

  internal val lambda_754696808: @Composable RowScope.() -> Unit = {
    Text(text = "Открыть и подписать")
  }

  internal val lambda_1078644037: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить вложение")
  }

  internal val lambda_2019163997: @Composable RowScope.() -> Unit = {
    Text(text = "Уклон, диагональ и угол реза")
  }

  internal val lambda_1945093077: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить расчёт из карточки")
  }

  internal val lambda_785507842: @Composable RowScope.() -> Unit = {
    Text(text = "Прикрепить к объекту компании")
  }

  internal val lambda_1009546421: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить эту ведомость в общий раздел")
  }

  internal val lambda_481692938: @Composable RowScope.() -> Unit = {
    Text(text = "Создать копию карточки")
  }

  internal val lambda_347502025: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить карточку")
  }

  internal val lambda_1016694270: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_1502197952: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  /**
   * The wording warns that the attachment's marks are removed with it. Keep it matching the
   * confirmation's real effect.
   */
  internal val lambda_2008652199: @Composable () -> Unit = {
    Text(text = "Удалить вложение и его пометки?")
  }

  internal val lambda_1634521697: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  internal val lambda_884370525: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_2140975944: @Composable () -> Unit = {
    Text(text = "Удалить расчёт?")
  }

  internal val lambda_1778414705: @Composable RowScope.() -> Unit = {
    Text(text = "Приложить")
  }

  /**
   * The question tells the user the card's sheet will be replaced rather than added alongside the
   * existing one.
   */
  internal val lambda_963684088: @Composable () -> Unit = {
    Text(text = "Заменить ведомость в карточке?")
  }

  internal val lambda_917403533: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_1646090960: @Composable RowScope.() -> Unit = {
    Text(text = "Загрузить")
  }

  internal val lambda_1049727278: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_831360343: @Composable () -> Unit = {
    Text(text = "Заменить общую ведомость?")
  }

  internal val lambda_1625304494: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить")
  }

  internal val lambda_2123861296: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_209078389: @Composable () -> Unit = {
    Text(text = "Сохранить расчёт в карточку")
  }

  internal val lambda_1493809185: @Composable () -> Unit = {
    Text(text = "Название карточки")
  }

  internal val lambda_1222037938: @Composable RowScope.() -> Unit = {
    Text(text = "Сохранить карточку")
  }

  internal val lambda_1639926640: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val lambda_962986165: @Composable () -> Unit = {
    Text(text = "Сохранить ведомость как карточку")
  }

  internal val lambda_1152986214: @Composable () -> Unit = {
    Text(text = "Название")
  }
}
