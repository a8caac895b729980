/*
 * Holds the screen's fixed Russian labels as composable lambdas that each emit one Text. The
 * receiver type decides where a lambda can be passed: LazyItemScope ones fit lazy-list item
 * content, RowScope ones fit Row-based slots such as Material3 button content, and receiverless
 * ones fit plain composable slots.
 */
package com.renlenia.app.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object PipeCatalogScreenLabels {
  /**
   * Matches the content parameter of LazyListScope.item, so it can be passed there directly.
   */
  internal val loadingText: @Composable LazyItemScope.() -> Unit = {
      Text("Загрузка…")
  }

  internal val manualEntryText: @Composable RowScope.() -> Unit = {
      Text("Ручной ввод размеров и прежняя история")
  }

  /**
   * The titleMedium style is read from MaterialTheme when the lambda composes, so it follows
   * whatever theme is active at that point.
   */
  internal val allSizesTitle: @Composable LazyItemScope.() -> Unit = {
      Text("Все размеры", style = MaterialTheme.typography.titleMedium)
  }

  internal val recentTitle: @Composable LazyItemScope.() -> Unit = {
      Text("Недавние", style = MaterialTheme.typography.titleMedium)
  }

  internal val retryLoadText: @Composable RowScope.() -> Unit = {
      Text("Повторить загрузку")
  }

  internal val noSavedText: @Composable LazyItemScope.() -> Unit = {
      Text("Сохранённых расчётов пока нет")
  }

  internal val historyText: @Composable RowScope.() -> Unit = {
      Text("История расчётов")
  }

  internal val confirmDeleteText: @Composable RowScope.() -> Unit = {
      Text("Удалить")
  }

  internal val manualModeText: @Composable RowScope.() -> Unit = {
      Text("Ручной режим и прежняя история")
  }

  internal val saveText: @Composable RowScope.() -> Unit = {
      Text("Сохранить расчёт")
  }

  /**
   * This has the same text as shareText but is a separate value, so editing one label leaves the
   * other unchanged.
   */
  internal val shareRecordText: @Composable RowScope.() -> Unit = {
      Text("Поделиться")
  }

  internal val shareText: @Composable RowScope.() -> Unit = {
      Text("Поделиться")
  }

  internal val deleteRecordText: @Composable RowScope.() -> Unit = {
      Text("Удалить запись")
  }

  internal val openSourceText: @Composable RowScope.() -> Unit = {
      Text("Открыть документ-источник")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
      Text("Отмена")
  }

  internal val repeatCalculationText: @Composable RowScope.() -> Unit = {
      Text("Повторить расчёт")
  }

  internal val backToCalculationText: @Composable RowScope.() -> Unit = {
      Text("К расчёту")
  }

  /**
   * With no receiver, this fits slots typed as a plain composable lambda, such as an AlertDialog's
   * title or text.
   */
  internal val deleteNoteText: @Composable () -> Unit = {
      Text("Будет удалена только эта запись истории.")
  }

  internal val deleteTitleText: @Composable () -> Unit = {
      Text("Удалить расчёт?")
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
      Text("Закрыть")
  }

  internal val searchHintText: @Composable () -> Unit = {
      Text("108×4, диаметр или Ду 50")
  }

  /**
   * Text wraps by default, so this long message spans several lines instead of being cut off.
   */
  internal val noMatchText: @Composable LazyItemScope.() -> Unit = {
      Text("Такого сочетания в проверенной базе нет. Измените поиск или используйте ручной ввод. Произвольные размеры автоматически не добавляются в ГОСТ.")
  }
}
