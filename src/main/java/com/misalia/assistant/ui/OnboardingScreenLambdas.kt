/*
 * Provides the onboarding card's body and the label for its accept button as composable lambdas,
 * typed for a ColumnScope content slot and a RowScope button slot. The body is a fixed sequence of
 * Bullet calls, each pairing a short Turkish heading with a paragraph. The paragraphs cover
 * wake-word listening, what leaves the phone after waking, data storage, the persistent microphone
 * notification, battery use and disclaimers. Nothing here reads or writes state.
 */
package com.misalia.assistant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The inner Column sets its own 18 dp padding and 16 dp gap between bullets, whatever ColumnScope
 * it runs in. The users see the bullets in the order of these calls, so reordering the calls
 * reorders the card.
 */
val onboardingCardContent: @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Bullet(
            "Yalnızca “Hey Gary” için dinler",
            "Gary açıkken mikrofon, uyandırma kelimesini yakalamak için telefonun içinde ve internetsiz dinlenir. Bu sırada ses kaydedilmez, saklanmaz, hiçbir yere gönderilmez. Ortam sessizken ses çözücü tamamen durur.",
        )
        Bullet(
            "Uyandıktan sonra ne gönderilir?",
            "“Hey Gary”den sonra söylediğin cümle, seçtiğin ses tanıma motoruyla yazıya çevrilir. Telefonun ses tanıması seçiliyse ses Google'a, Whisper seçiliyse Whisper sağlayıcısına gider; çevrimdışı modda telefondan hiç çıkmaz. Oluşan yazı yalnızca senin seçtiğin yapay zekâya, senin API anahtarınla gönderilir.",
        )
        Bullet(
            "Veri toplamıyoruz",
            "Gary'nin sunucusu, reklamı, analitiği ya da takip kodu yok. Konuşmalar yalnızca bellekte tutulur, diske yazılmaz. API anahtarların telefonda Android Keystore ile şifrelenir. Rehber, konum, SMS gibi izinler istenmez.",
        )
        Bullet(
            "Bildirim ve yeşil mikrofon simgesi normal",
            "Android, mikrofon kullanan her uygulama için kalıcı bir bildirim ve mikrofon göstergesi göstermek zorundadır. Bu bir virüs belirtisi değil, şeffaflık kuralıdır. Gary'yi bildirimdeki “Kapat” ile tek dokunuşla durdurabilirsin.",
        )
        Bullet("Pil", "Sürekli dinleme bir miktar pil harcar. Kullanmadığın zamanlarda Gary'yi kapatman önerilir.")
        Bullet(
            "Sorumluluk",
            "Yapay zekâ cevapları hatalı olabilir. Acil durumlarda Gary'ye güvenme, 112'yi ara. Kullandığın API'nin ücretleri ve kotaları sağlayıcına aittir.",
        )
    }
}

/**
 * This lambda is only the label and has no click handler, so accepting is handled entirely by the
 * button that receives it.
 */
val acceptButtonText: @Composable RowScope.() -> Unit = {
    Text("Kabul et ve devam et")
}
