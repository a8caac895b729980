package com.renlenia.app.catalog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds each constant composable lambda once for the whole process, so call sites reuse one
 * instance instead of allocating a new one on every recomposition.
 */
object ComposableSingletonsPipeCatalogScreen {
  internal val lambda_1875465780: @Composable LazyItemScope.() -> Unit = {
      Text("Загрузка…")
  }

  /**
   * The receiver type limits where a lambda can go. RowScope bodies serve as content slots such as
   * button labels, while LazyItemScope bodies are list items.
   */
  internal val lambda_936620442: @Composable RowScope.() -> Unit = {
      Text("Ручной ввод размеров и прежняя история")
  }

  internal val lambda_2020198728: @Composable LazyItemScope.() -> Unit = {
      Text("Все размеры", style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda_1014505599: @Composable LazyItemScope.() -> Unit = {
      Text("Недавние", style = MaterialTheme.typography.titleMedium)
  }

  internal val lambda_1626297421: @Composable RowScope.() -> Unit = {
      Text("Повторить загрузку")
  }

  internal val lambda_455121340: @Composable LazyItemScope.() -> Unit = {
      Text("Сохранённых расчётов пока нет")
  }

  internal val lambda2112482287: @Composable RowScope.() -> Unit = {
      Text("История расчётов")
  }

  internal val lambda952579291: @Composable RowScope.() -> Unit = {
      Text("Удалить")
  }

  internal val lambda1267609070: @Composable RowScope.() -> Unit = {
      Text("Ручной режим и прежняя история")
  }

  internal val lambda_1623728954: @Composable RowScope.() -> Unit = {
      Text("Сохранить расчёт")
  }

  internal val lambda_46202808: @Composable RowScope.() -> Unit = {
      Text("Поделиться")
  }

  /**
   * This has the same text as the lambda above, yet it stays a separate instance with its own key.
   * Merging the two would tie two call sites to one group identity.
   */
  internal val lambda_905194190: @Composable RowScope.() -> Unit = {
      Text("Поделиться")
  }

  internal val lambda_579815033: @Composable RowScope.() -> Unit = {
      Text("Удалить запись")
  }

  internal val lambda_1046626906: @Composable RowScope.() -> Unit = {
      Text("Открыть документ-источник")
  }

  internal val lambda_329592995: @Composable RowScope.() -> Unit = {
      Text("Отмена")
  }

  internal val lambda_546183436: @Composable RowScope.() -> Unit = {
      Text("Повторить расчёт")
  }

  internal val lambda115850749: @Composable RowScope.() -> Unit = {
      Text("К расчёту")
  }

  /**
   * A plain () -> Unit with no receiver fits a slot that takes no scope, such as a dialog's title
   * or body text.
   */
  internal val lambda_1129665693: @Composable () -> Unit = {
      Text("Будет удалена только эта запись истории.")
  }

  internal val lambda_488579550: @Composable () -> Unit = {
      Text("Удалить расчёт?")
  }

  internal val lambda1180898235: @Composable RowScope.() -> Unit = {
      Text("Закрыть")
  }

  internal val lambda_304981644: @Composable () -> Unit = {
      // This sample query shows the two input forms that are accepted: outer diameter by
      // wall thickness, or nominal bore.
      Text("108×4, диаметр или Ду 50")
  }

  internal val lambda138066058: @Composable LazyItemScope.() -> Unit = {
      // This message appears when no match is found. It states that search covers only the
      // verified base and that manual sizes are not added to the standard.
      Text("Такого сочетания в проверенной базе нет. Измените поиск или используйте ручной ввод. Произвольные размеры автоматически не добавляются в ГОСТ.")
  }
}
