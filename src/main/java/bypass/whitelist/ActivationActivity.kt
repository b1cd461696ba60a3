/*
 * Turns a pasted deep link into a saved token and server address, then moves on to the main
 * screen. All of it runs inside one click handler. A failed parse shows an error and keeps the
 * user here. A good parse is saved through TokenStore, then MainActivity starts and this screen
 * finishes, so Back does not return to it.
 */
package bypass.whitelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import bypass.whitelist.util.LocaleHelper
import bypass.whitelist.way.TokenStore
import bypass.whitelist.way.WlbDeeplink

/** Экран активации: ссылка с токеном и адресом сервера, после неё — главный экран. */
class ActivationActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context with LocaleHelper makes this screen's resources follow the
        // stored language.
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        val input = findViewById<EditText>(R.id.deeplinkInput)
        val err = findViewById<TextView>(R.id.activationErr)
        findViewById<Button>(R.id.activateBtn).setOnClickListener {
            // Trimming removes spaces or line breaks around the pasted text before parsing. A null
            // result means the link was rejected.
            val parsed = WlbDeeplink.parse(input.text.toString().trim())
            if (parsed == null) {
                err.setText(R.string.activation_bad_deeplink)
                err.isVisible = true
                return@setOnClickListener
            }
            // The pair's first value is saved as the token and the second as the base URL, in the
            // order save(token, baseUrl) takes them.
            TokenStore.get(this).save(parsed.first, parsed.second)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }
}
