/*
 * Offers pre-authorisation amounts in steps of 20 up to the amount passed in, and returns the
 * tapped value in the new_amount extra.
 */
package com.zenvoto.mobile_terminal.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView

import app.base.BaseActivity
import app.stations.AuthAmountAdapter

import com.polsat.stacjeneso.R

class PreAuthAmountActivity : BaseActivity() {

    private var amountList: ListView? = null
    private lateinit var amountAdapter: AuthAmountAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_auth_amount)

        findViewById<View>(R.id.back_button).setOnClickListener { onBackPressed() }

        amountList = findViewById(R.id.pre_auth_list)
        amountAdapter = AuthAmountAdapter(this, R.layout.pre_auth_amount_item)

        // Defaults to 120 when no extra is given. The list holds the multiples of 20 below the
        // amount plus the amount itself: 70 gives 20, 40, 60, 70, and any amount of 20 or less
        // gives only itself.
        val currentAmount = intent.getIntExtra("pre_auth_amount", 120)
        val currency = intent?.getStringExtra("pre_auth_currency")

        val items = ArrayList<Int>()
        for (step in (20 until currentAmount).step(20)) {
            items.add(step)
        }
        items.add(currentAmount)

        amountAdapter.setValues(items, currency)
        amountList?.adapter = amountAdapter

        amountList?.setOnItemClickListener { _, _, position, _ ->
            val selectedItem = amountAdapter.getItem(position) as Int
            val result = Intent()
            result.putExtra("new_amount", selectedItem)
            // The chosen amount travels in the new_amount extra while the result code is
            // RESULT_CANCELED.
            setResult(RESULT_CANCELED, result)
            finish()
        }

        amountAdapter.setValues(items, intent?.getStringExtra("pre_auth_currency"))
    }
}
