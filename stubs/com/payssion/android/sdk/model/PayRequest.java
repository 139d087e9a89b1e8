// Stand-in for Payssion's payment request: it keeps what is set, for the payment page.
package com.payssion.android.sdk.model;

import java.io.Serializable;

public class PayRequest implements Serializable {
	public boolean liveMode;
	public String apiKey, secretKey, currency, description, orderId, payerEmail, payerRef, payerName, pmId;
	public double amount;

	public PayRequest setLiveMode(boolean liveMode) { this.liveMode = liveMode; return this; }
	public PayRequest setAPIKey(String apiKey) { this.apiKey = apiKey; return this; }
	public PayRequest setSecretKey(String secretKey) { this.secretKey = secretKey; return this; }
	public PayRequest setAmount(double amount) { this.amount = amount; return this; }
	public PayRequest setCurrency(String currency) { this.currency = currency; return this; }
	public PayRequest setDescription(String description) { this.description = description; return this; }
	public PayRequest setOrderId(String orderId) { this.orderId = orderId; return this; }
	public PayRequest setPayerEmail(String payerEmail) { this.payerEmail = payerEmail; return this; }
	public PayRequest setPayerRef(String payerRef) { this.payerRef = payerRef; return this; }
	public PayRequest setPayerName(String payerName) { this.payerName = payerName; return this; }
	public PayRequest setPMId(String pmId) { this.pmId = pmId; return this; }
}
