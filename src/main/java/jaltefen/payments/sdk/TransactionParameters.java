/*
 * Holds the settings of one payment transaction as a Java object whose data does not live in Java:
 * each public getter or setter forwards to a private native method that the Mono runtime binds to
 * the managed .NET type "Jaltefen.Payments.SDK.TransactionParameters". The static initializer
 * registers those native methods from the newline-separated table in __md_methods, so the table
 * must list every native accessor declared here. The constructor then attaches a managed peer for
 * direct instances. The refList methods let the runtime pin Java objects to this instance while
 * the managed side still needs them.
 */
package jaltefen.payments.sdk;

/**
 * Implementing IGCUserPeer is what lets the Mono runtime call monodroidAddReference and
 * monodroidClearReferences on this object during garbage collection.
 */
public class TransactionParameters
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each entry in this table is "nativeName:JNI signature:__export__", and entries are separated
	 * by "\n". For example, "n_get_ChargeAmount:()D" is a method with no arguments that returns a
	 * double. The field is final and is assigned only in the static block, so it is fixed once the
	 * class has loaded.
	 */
	public static final String __md_methods;

	/**
	 * No accessor in this class keeps a Java field. Every read calls into native code, so two
	 * calls in a row return whatever the managed peer holds at each moment.
	 */
	public String GetxMaskedCardNumber () {
		return n_get_MaskedCardNumber ();
	}

	/**
	 * A private native method only works if Runtime.register bound it. Its name and signature must
	 * match its entry in __md_methods exactly; otherwise the first call throws
	 * UnsatisfiedLinkError.
	 */
	private native java.lang.String n_get_MaskedCardNumber ();

	/**
	 * Setters pass the argument through unchanged. No null, length or format check happens on the
	 * Java side.
	 */
	public void SetxMaskedCardNumber (java.lang.String value)
	{
		n_set_MaskedCardNumber (value);
	}

	private native void n_set_MaskedCardNumber (java.lang.String value);



	/**
	 * The public name and the native name differ here: GetxToken and SetxToken reach
	 * n_get_TokenExposed and n_set_TokenExposed. When tracing a field, go by the call, not by the
	 * public name.
	 */
	public String GetxToken () {
		return n_get_TokenExposed ();
	}

	private native java.lang.String n_get_TokenExposed ();

	public void SetxToken (java.lang.String value)
	{
		n_set_TokenExposed (value);
	}

	private native void n_set_TokenExposed (java.lang.String value);



	/**
	 * The timeout crosses as a JNI int ("()I"). The code does not state its unit.
	 */
	public int GetVP3300TransactionTimeout () {
		return n_get_VP3300TransactionTimeout ();
	}

	private native int n_get_VP3300TransactionTimeout ();

	/**
	 * Any int is forwarded, including zero or a negative number. A range check, if there is one,
	 * happens only after the value has crossed to the managed side.
	 */
	public void SetVP3300TransactionTimeout (int value)
	{
		n_set_VP3300TransactionTimeout (value);
	}

	private native void n_set_VP3300TransactionTimeout (int value);



	/**
	 * This enum-typed property crosses as Ljaltefen/payments/sdk/VP3300StartTransactionMethod;.
	 * That descriptor has to match the fully qualified class, so moving or renaming that class
	 * means updating the registration string.
	 */
	public jaltefen.payments.sdk.VP3300StartTransactionMethod GetVP3300StartTransactionMethod () {
		return n_get_VP3300TransactionMethod_Exported ();
	}

	private native jaltefen.payments.sdk.VP3300StartTransactionMethod n_get_VP3300TransactionMethod_Exported ();

	/**
	 * The enum reference crosses as-is. A null argument is not rejected here.
	 */
	public void SetVP3300StartTransactionMethod (jaltefen.payments.sdk.VP3300StartTransactionMethod value)
	{
		n_set_VP3300TransactionMethod_Exported (value);
	}

	private native void n_set_VP3300TransactionMethod_Exported (jaltefen.payments.sdk.VP3300StartTransactionMethod value);



	/**
	 * Booleans use the JNI descriptor Z in the registration table, for example
	 * "n_get_VP3300DisableContactless_Exported:()Z".
	 */
	public boolean GetVP3300DisableContactless () {
		return n_get_VP3300DisableContactless_Exported ();
	}

	private native boolean n_get_VP3300DisableContactless_Exported ();

	public void SetVP3300DisableContactless (boolean value)
	{
		n_set_VP3300DisableContactless_Exported (value);
	}

	private native void n_set_VP3300DisableContactless_Exported (boolean value);



	/**
	 * The command string is forwarded verbatim in both directions. Nothing in this class restricts
	 * which values are allowed.
	 */
	public String GetxCommand () {
		return n_get_Command ();
	}

	private native java.lang.String n_get_Command ();

	public void SetxCommand (java.lang.String value)
	{
		n_set_Command (value);
	}

	private native void n_set_Command (java.lang.String value);



	/**
	 * This full card-number property is separate from the masked one: GetxCardNum reaches
	 * n_get_CardNumber, while GetxMaskedCardNumber reaches n_get_MaskedCardNumber. Each pair reads
	 * and writes its own managed property.
	 */
	public String GetxCardNum () {
		return n_get_CardNumber ();
	}

	private native java.lang.String n_get_CardNumber ();

	public void SetxCardNum (java.lang.String value)
	{
		n_set_CardNumber (value);
	}

	private native void n_set_CardNumber (java.lang.String value);



	/**
	 * The expiry is a plain String. This class enforces no date format or length.
	 */
	public String GetxExp () {
		return n_get_ExpDate ();
	}

	private native java.lang.String n_get_ExpDate ();

	public void SetxExp (java.lang.String value)
	{
		n_set_ExpDate (value);
	}

	private native void n_set_ExpDate (java.lang.String value);



	public String GetxRefNum () {
		return n_get_ReferenceNumber ();
	}

	private native java.lang.String n_get_ReferenceNumber ();

	public void SetxRefNum (java.lang.String value)
	{
		n_set_ReferenceNumber (value);
	}

	private native void n_set_ReferenceNumber (java.lang.String value);



	/**
	 * The amount crosses as a JNI double ("()D"), so it carries binary floating-point precision.
	 * For example, 12.34 arrives as the nearest double to 12.34, and no rounding to cents happens
	 * in this class.
	 */
	public double GetxAmount () {
		return n_get_ChargeAmount ();
	}

	private native double n_get_ChargeAmount ();

	/**
	 * NaN, infinities and negative amounts all pass through unchecked on the Java side.
	 */
	public void SetxAmount (double value)
	{
		n_set_ChargeAmount (value);
	}

	private native void n_set_ChargeAmount (double value);



	public String GetxInvoice () {
		return n_get_Invoice ();
	}

	private native java.lang.String n_get_Invoice ();

	public void SetxInvoice (java.lang.String value)
	{
		n_set_Invoice (value);
	}

	private native void n_set_Invoice (java.lang.String value);



	public String GetxPoNum () {
		return n_get_PoNumber ();
	}

	private native java.lang.String n_get_PoNumber ();

	public void SetxPoNum (java.lang.String value)
	{
		n_set_PoNumber (value);
	}

	private native void n_set_PoNumber (java.lang.String value);



	public String GetxDescription () {
		return n_get_Description ();
	}

	private native java.lang.String n_get_Description ();

	public void SetxDescription (java.lang.String value)
	{
		n_set_Description (value);
	}

	private native void n_set_Description (java.lang.String value);



	/**
	 * GetxName and SetxName reach the CardholderName native pair. The public name does not say
	 * which name it holds, but the native name does.
	 */
	public String GetxName () {
		return n_get_CardholderName ();
	}

	private native java.lang.String n_get_CardholderName ();

	public void SetxName (java.lang.String value)
	{
		n_set_CardholderName (value);
	}

	private native void n_set_CardholderName (java.lang.String value);



	/**
	 * The billing block is eleven consecutive String pairs, from first name to phone. Each pair
	 * reaches its own Billing* native method.
	 */
	public String GetxBillFirstName () {
		return n_get_BillingFirstName ();
	}

	private native java.lang.String n_get_BillingFirstName ();

	public void SetxBillFirstName (java.lang.String value)
	{
		n_set_BillingFirstName (value);
	}

	private native void n_set_BillingFirstName (java.lang.String value);



	public String GetxBillLastName () {
		return n_get_BillingLastName ();
	}

	private native java.lang.String n_get_BillingLastName ();

	public void SetxBillLastName (java.lang.String value)
	{
		n_set_BillingLastName (value);
	}

	private native void n_set_BillingLastName (java.lang.String value);



	public String GetxBillCompany () {
		return n_get_BillingCompany ();
	}

	private native java.lang.String n_get_BillingCompany ();

	public void SetxBillCompany (java.lang.String value)
	{
		n_set_BillingCompany (value);
	}

	private native void n_set_BillingCompany (java.lang.String value);



	/**
	 * GetxBillStreet reaches n_get_BillingAddress, and GetxBillStreet2 below reaches
	 * n_get_BillingAddress2.
	 */
	public String GetxBillStreet () {
		return n_get_BillingAddress ();
	}

	private native java.lang.String n_get_BillingAddress ();

	public void SetxBillStreet (java.lang.String value)
	{
		n_set_BillingAddress (value);
	}

	private native void n_set_BillingAddress (java.lang.String value);



	public String GetxBillStreet2 () {
		return n_get_BillingAddress2 ();
	}

	private native java.lang.String n_get_BillingAddress2 ();

	public void SetxBillStreet2 (java.lang.String value)
	{
		n_set_BillingAddress2 (value);
	}

	private native void n_set_BillingAddress2 (java.lang.String value);



	public String GetxBillCity () {
		return n_get_BillingCity ();
	}

	private native java.lang.String n_get_BillingCity ();

	public void SetxBillCity (java.lang.String value)
	{
		n_set_BillingCity (value);
	}

	private native void n_set_BillingCity (java.lang.String value);



	/**
	 * The "State" accessors map to BillingProvince native methods.
	 */
	public String GetxBillState () {
		return n_get_BillingProvince ();
	}

	private native java.lang.String n_get_BillingProvince ();

	public void SetxBillState (java.lang.String value)
	{
		n_set_BillingProvince (value);
	}

	private native void n_set_BillingProvince (java.lang.String value);



	/**
	 * The "Zip" accessors map to BillingPostcode native methods.
	 */
	public String GetxBillZip () {
		return n_get_BillingPostcode ();
	}

	private native java.lang.String n_get_BillingPostcode ();

	public void SetxBillZip (java.lang.String value)
	{
		n_set_BillingPostcode (value);
	}

	private native void n_set_BillingPostcode (java.lang.String value);



	public String GetxBillCountry () {
		return n_get_BillingCountry ();
	}

	private native java.lang.String n_get_BillingCountry ();

	public void SetxBillCountry (java.lang.String value)
	{
		n_set_BillingCountry (value);
	}

	private native void n_set_BillingCountry (java.lang.String value);



	public String GetxBillPhone () {
		return n_get_BillingPhoneNumber ();
	}

	private native java.lang.String n_get_BillingPhoneNumber ();

	public void SetxBillPhone (java.lang.String value)
	{
		n_set_BillingPhoneNumber (value);
	}

	private native void n_set_BillingPhoneNumber (java.lang.String value);



	/**
	 * The shipping block mirrors the billing block one-for-one in order and type, with each public
	 * xShip* accessor reaching a Shipping* native method.
	 */
	public String GetxShipFirstName () {
		return n_get_ShippingFirstName ();
	}

	private native java.lang.String n_get_ShippingFirstName ();

	public void SetxShipFirstName (java.lang.String value)
	{
		n_set_ShippingFirstName (value);
	}

	private native void n_set_ShippingFirstName (java.lang.String value);



	public String GetxShipLastName () {
		return n_get_ShippingLastName ();
	}

	private native java.lang.String n_get_ShippingLastName ();

	public void SetxShipLastName (java.lang.String value)
	{
		n_set_ShippingLastName (value);
	}

	private native void n_set_ShippingLastName (java.lang.String value);



	public String GetxShipCompany () {
		return n_get_ShippingCompany ();
	}

	private native java.lang.String n_get_ShippingCompany ();

	public void SetxShipCompany (java.lang.String value)
	{
		n_set_ShippingCompany (value);
	}

	private native void n_set_ShippingCompany (java.lang.String value);



	public String GetxShipStreet () {
		return n_get_ShippingAddress ();
	}

	private native java.lang.String n_get_ShippingAddress ();

	public void SetxShipStreet (java.lang.String value)
	{
		n_set_ShippingAddress (value);
	}

	private native void n_set_ShippingAddress (java.lang.String value);



	public String GetxShipStreet2 () {
		return n_get_ShippingAddress2 ();
	}

	private native java.lang.String n_get_ShippingAddress2 ();

	public void SetxShipStreet2 (java.lang.String value)
	{
		n_set_ShippingAddress2 (value);
	}

	private native void n_set_ShippingAddress2 (java.lang.String value);



	public String GetxShipCity () {
		return n_get_ShippingCity ();
	}

	private native java.lang.String n_get_ShippingCity ();

	public void SetxShipCity (java.lang.String value)
	{
		n_set_ShippingCity (value);
	}

	private native void n_set_ShippingCity (java.lang.String value);



	/**
	 * As in billing, the "State" accessors map to ShippingProvince native methods.
	 */
	public String GetxShipState () {
		return n_get_ShippingProvince ();
	}

	private native java.lang.String n_get_ShippingProvince ();

	public void SetxShipState (java.lang.String value)
	{
		n_set_ShippingProvince (value);
	}

	private native void n_set_ShippingProvince (java.lang.String value);



	/**
	 * The "Zip" accessors map to ShippingPostcode native methods.
	 */
	public String GetxShipZip () {
		return n_get_ShippingPostcode ();
	}

	private native java.lang.String n_get_ShippingPostcode ();

	public void SetxShipZip (java.lang.String value)
	{
		n_set_ShippingPostcode (value);
	}

	private native void n_set_ShippingPostcode (java.lang.String value);



	public String GetxShipCountry () {
		return n_get_ShippingCountry ();
	}

	private native java.lang.String n_get_ShippingCountry ();

	public void SetxShipCountry (java.lang.String value)
	{
		n_set_ShippingCountry (value);
	}

	private native void n_set_ShippingCountry (java.lang.String value);



	public String GetxShipPhone () {
		return n_get_ShippingPhoneNumber ();
	}

	private native java.lang.String n_get_ShippingPhoneNumber ();

	public void SetxShipPhone (java.lang.String value)
	{
		n_set_ShippingPhoneNumber (value);
	}

	private native void n_set_ShippingPhoneNumber (java.lang.String value);



	/**
	 * The auth code is a String pair like the others. This class does not mark it as read-only or
	 * input-only, so callers can both set and read it.
	 */
	public String GetxAuthCode () {
		return n_get_AuthCode ();
	}

	private native java.lang.String n_get_AuthCode ();

	public void SetxAuthCode (java.lang.String value)
	{
		n_set_AuthCode (value);
	}

	private native void n_set_AuthCode (java.lang.String value);



	/**
	 * This is a boolean pair registered with the descriptors ()Z and (Z)V.
	 */
	public boolean GetxAllowDuplicate () {
		return n_get_AllowDuplicate ();
	}

	private native boolean n_get_AllowDuplicate ();

	public void SetxAllowDuplicate (boolean value)
	{
		n_set_AllowDuplicate (value);
	}

	private native void n_set_AllowDuplicate (boolean value);



	/**
	 * GetxCustReceipt reaches n_get_SendEmailReceipt. The flag and the address in GetxEmail, which
	 * reaches n_get_EmailReceiptAddress, are stored separately, and this class does not check that
	 * one is set when the other is.
	 */
	public boolean GetxCustReceipt () {
		return n_get_SendEmailReceipt ();
	}

	private native boolean n_get_SendEmailReceipt ();

	public void SetxCustReceipt (boolean value)
	{
		n_set_SendEmailReceipt (value);
	}

	private native void n_set_SendEmailReceipt (boolean value);



	/**
	 * The address String is forwarded without validation.
	 */
	public String GetxEmail () {
		return n_get_EmailReceiptAddress ();
	}

	private native java.lang.String n_get_EmailReceiptAddress ();

	public void SetxEmail (java.lang.String value)
	{
		n_set_EmailReceiptAddress (value);
	}

	private native void n_set_EmailReceiptAddress (java.lang.String value);



	/**
	 * Custom01 through Custom20 are twenty independent String pairs with identical shape. Only the
	 * two-digit suffix differs, and it must match across the public method, the native declaration
	 * and the table entry.
	 */
	public String GetxCustom01 () {
		return n_get_Custom01 ();
	}

	private native java.lang.String n_get_Custom01 ();

	public void SetxCustom01 (java.lang.String value)
	{
		n_set_Custom01 (value);
	}

	private native void n_set_Custom01 (java.lang.String value);



	public String GetxCustom02 () {
		return n_get_Custom02 ();
	}

	private native java.lang.String n_get_Custom02 ();

	public void SetxCustom02 (java.lang.String value)
	{
		n_set_Custom02 (value);
	}

	private native void n_set_Custom02 (java.lang.String value);



	public String GetxCustom03 () {
		return n_get_Custom03 ();
	}

	private native java.lang.String n_get_Custom03 ();

	public void SetxCustom03 (java.lang.String value)
	{
		n_set_Custom03 (value);
	}

	private native void n_set_Custom03 (java.lang.String value);



	public String GetxCustom04 () {
		return n_get_Custom04 ();
	}

	private native java.lang.String n_get_Custom04 ();

	public void SetxCustom04 (java.lang.String value)
	{
		n_set_Custom04 (value);
	}

	private native void n_set_Custom04 (java.lang.String value);



	public String GetxCustom05 () {
		return n_get_Custom05 ();
	}

	private native java.lang.String n_get_Custom05 ();

	public void SetxCustom05 (java.lang.String value)
	{
		n_set_Custom05 (value);
	}

	private native void n_set_Custom05 (java.lang.String value);



	public String GetxCustom06 () {
		return n_get_Custom06 ();
	}

	private native java.lang.String n_get_Custom06 ();

	public void SetxCustom06 (java.lang.String value)
	{
		n_set_Custom06 (value);
	}

	private native void n_set_Custom06 (java.lang.String value);



	public String GetxCustom07 () {
		return n_get_Custom07 ();
	}

	private native java.lang.String n_get_Custom07 ();

	public void SetxCustom07 (java.lang.String value)
	{
		n_set_Custom07 (value);
	}

	private native void n_set_Custom07 (java.lang.String value);



	public String GetxCustom08 () {
		return n_get_Custom08 ();
	}

	private native java.lang.String n_get_Custom08 ();

	public void SetxCustom08 (java.lang.String value)
	{
		n_set_Custom08 (value);
	}

	private native void n_set_Custom08 (java.lang.String value);



	public String GetxCustom09 () {
		return n_get_Custom09 ();
	}

	private native java.lang.String n_get_Custom09 ();

	public void SetxCustom09 (java.lang.String value)
	{
		n_set_Custom09 (value);
	}

	private native void n_set_Custom09 (java.lang.String value);



	public String GetxCustom10 () {
		return n_get_Custom10 ();
	}

	private native java.lang.String n_get_Custom10 ();

	public void SetxCustom10 (java.lang.String value)
	{
		n_set_Custom10 (value);
	}

	private native void n_set_Custom10 (java.lang.String value);



	public String GetxCustom11 () {
		return n_get_Custom11 ();
	}

	private native java.lang.String n_get_Custom11 ();

	public void SetxCustom11 (java.lang.String value)
	{
		n_set_Custom11 (value);
	}

	private native void n_set_Custom11 (java.lang.String value);



	public String GetxCustom12 () {
		return n_get_Custom12 ();
	}

	private native java.lang.String n_get_Custom12 ();

	public void SetxCustom12 (java.lang.String value)
	{
		n_set_Custom12 (value);
	}

	private native void n_set_Custom12 (java.lang.String value);



	public String GetxCustom13 () {
		return n_get_Custom13 ();
	}

	private native java.lang.String n_get_Custom13 ();

	public void SetxCustom13 (java.lang.String value)
	{
		n_set_Custom13 (value);
	}

	private native void n_set_Custom13 (java.lang.String value);



	public String GetxCustom14 () {
		return n_get_Custom14 ();
	}

	private native java.lang.String n_get_Custom14 ();

	public void SetxCustom14 (java.lang.String value)
	{
		n_set_Custom14 (value);
	}

	private native void n_set_Custom14 (java.lang.String value);



	public String GetxCustom15 () {
		return n_get_Custom15 ();
	}

	private native java.lang.String n_get_Custom15 ();

	public void SetxCustom15 (java.lang.String value)
	{
		n_set_Custom15 (value);
	}

	private native void n_set_Custom15 (java.lang.String value);



	public String GetxCustom16 () {
		return n_get_Custom16 ();
	}

	private native java.lang.String n_get_Custom16 ();

	public void SetxCustom16 (java.lang.String value)
	{
		n_set_Custom16 (value);
	}

	private native void n_set_Custom16 (java.lang.String value);



	public String GetxCustom17 () {
		return n_get_Custom17 ();
	}

	private native java.lang.String n_get_Custom17 ();

	public void SetxCustom17 (java.lang.String value)
	{
		n_set_Custom17 (value);
	}

	private native void n_set_Custom17 (java.lang.String value);



	public String GetxCustom18 () {
		return n_get_Custom18 ();
	}

	private native java.lang.String n_get_Custom18 ();

	public void SetxCustom18 (java.lang.String value)
	{
		n_set_Custom18 (value);
	}

	private native void n_set_Custom18 (java.lang.String value);



	public String GetxCustom19 () {
		return n_get_Custom19 ();
	}

	private native java.lang.String n_get_Custom19 ();

	public void SetxCustom19 (java.lang.String value)
	{
		n_set_Custom19 (value);
	}

	private native void n_set_Custom19 (java.lang.String value);



	/**
	 * Custom20 is the last pair. Adding a field means adding a native getter and setter, two
	 * public wrappers, and two matching lines in __md_methods.
	 */
	public String GetxCustom20 () {
		return n_get_Custom20 ();
	}

	private native java.lang.String n_get_Custom20 ();

	public void SetxCustom20 (java.lang.String value)
	{
		n_set_Custom20 (value);
	}

	private native void n_set_Custom20 (java.lang.String value);

	static {
		// The table lists all 116 native methods of this class, a getter and a setter for each of
		// the 58 properties, in the same order as their declarations. Every signature uses only
		// String, int, double, boolean or the VP3300StartTransactionMethod enum.
		__md_methods = "n_get_MaskedCardNumber:()Ljava/lang/String;:__export__\nn_set_MaskedCardNumber:(Ljava/lang/String;)V:__export__\nn_get_TokenExposed:()Ljava/lang/String;:__export__\nn_set_TokenExposed:(Ljava/lang/String;)V:__export__\nn_get_VP3300TransactionTimeout:()I:__export__\nn_set_VP3300TransactionTimeout:(I)V:__export__\nn_get_VP3300TransactionMethod_Exported:()Ljaltefen/payments/sdk/VP3300StartTransactionMethod;:__export__\nn_set_VP3300TransactionMethod_Exported:(Ljaltefen/payments/sdk/VP3300StartTransactionMethod;)V:__export__\nn_get_VP3300DisableContactless_Exported:()Z:__export__\nn_set_VP3300DisableContactless_Exported:(Z)V:__export__\nn_get_Command:()Ljava/lang/String;:__export__\nn_set_Command:(Ljava/lang/String;)V:__export__\nn_get_CardNumber:()Ljava/lang/String;:__export__\nn_set_CardNumber:(Ljava/lang/String;)V:__export__\nn_get_ExpDate:()Ljava/lang/String;:__export__\nn_set_ExpDate:(Ljava/lang/String;)V:__export__\nn_get_ReferenceNumber:()Ljava/lang/String;:__export__\nn_set_ReferenceNumber:(Ljava/lang/String;)V:__export__\nn_get_ChargeAmount:()D:__export__\nn_set_ChargeAmount:(D)V:__export__\nn_get_Invoice:()Ljava/lang/String;:__export__\nn_set_Invoice:(Ljava/lang/String;)V:__export__\nn_get_PoNumber:()Ljava/lang/String;:__export__\nn_set_PoNumber:(Ljava/lang/String;)V:__export__\nn_get_Description:()Ljava/lang/String;:__export__\nn_set_Description:(Ljava/lang/String;)V:__export__\nn_get_CardholderName:()Ljava/lang/String;:__export__\nn_set_CardholderName:(Ljava/lang/String;)V:__export__\nn_get_BillingFirstName:()Ljava/lang/String;:__export__\nn_set_BillingFirstName:(Ljava/lang/String;)V:__export__\nn_get_BillingLastName:()Ljava/lang/String;:__export__\nn_set_BillingLastName:(Ljava/lang/String;)V:__export__\nn_get_BillingCompany:()Ljava/lang/String;:__export__\nn_set_BillingCompany:(Ljava/lang/String;)V:__export__\nn_get_BillingAddress:()Ljava/lang/String;:__export__\nn_set_BillingAddress:(Ljava/lang/String;)V:__export__\nn_get_BillingAddress2:()Ljava/lang/String;:__export__\nn_set_BillingAddress2:(Ljava/lang/String;)V:__export__\nn_get_BillingCity:()Ljava/lang/String;:__export__\nn_set_BillingCity:(Ljava/lang/String;)V:__export__\nn_get_BillingProvince:()Ljava/lang/String;:__export__\nn_set_BillingProvince:(Ljava/lang/String;)V:__export__\nn_get_BillingPostcode:()Ljava/lang/String;:__export__\nn_set_BillingPostcode:(Ljava/lang/String;)V:__export__\nn_get_BillingCountry:()Ljava/lang/String;:__export__\nn_set_BillingCountry:(Ljava/lang/String;)V:__export__\nn_get_BillingPhoneNumber:()Ljava/lang/String;:__export__\nn_set_BillingPhoneNumber:(Ljava/lang/String;)V:__export__\nn_get_ShippingFirstName:()Ljava/lang/String;:__export__\nn_set_ShippingFirstName:(Ljava/lang/String;)V:__export__\nn_get_ShippingLastName:()Ljava/lang/String;:__export__\nn_set_ShippingLastName:(Ljava/lang/String;)V:__export__\nn_get_ShippingCompany:()Ljava/lang/String;:__export__\nn_set_ShippingCompany:(Ljava/lang/String;)V:__export__\nn_get_ShippingAddress:()Ljava/lang/String;:__export__\nn_set_ShippingAddress:(Ljava/lang/String;)V:__export__\nn_get_ShippingAddress2:()Ljava/lang/String;:__export__\nn_set_ShippingAddress2:(Ljava/lang/String;)V:__export__\nn_get_ShippingCity:()Ljava/lang/String;:__export__\nn_set_ShippingCity:(Ljava/lang/String;)V:__export__\nn_get_ShippingProvince:()Ljava/lang/String;:__export__\nn_set_ShippingProvince:(Ljava/lang/String;)V:__export__\nn_get_ShippingPostcode:()Ljava/lang/String;:__export__\nn_set_ShippingPostcode:(Ljava/lang/String;)V:__export__\nn_get_ShippingCountry:()Ljava/lang/String;:__export__\nn_set_ShippingCountry:(Ljava/lang/String;)V:__export__\nn_get_ShippingPhoneNumber:()Ljava/lang/String;:__export__\nn_set_ShippingPhoneNumber:(Ljava/lang/String;)V:__export__\nn_get_AuthCode:()Ljava/lang/String;:__export__\nn_set_AuthCode:(Ljava/lang/String;)V:__export__\nn_get_AllowDuplicate:()Z:__export__\nn_set_AllowDuplicate:(Z)V:__export__\nn_get_SendEmailReceipt:()Z:__export__\nn_set_SendEmailReceipt:(Z)V:__export__\nn_get_EmailReceiptAddress:()Ljava/lang/String;:__export__\nn_set_EmailReceiptAddress:(Ljava/lang/String;)V:__export__\nn_get_Custom01:()Ljava/lang/String;:__export__\nn_set_Custom01:(Ljava/lang/String;)V:__export__\nn_get_Custom02:()Ljava/lang/String;:__export__\nn_set_Custom02:(Ljava/lang/String;)V:__export__\nn_get_Custom03:()Ljava/lang/String;:__export__\nn_set_Custom03:(Ljava/lang/String;)V:__export__\nn_get_Custom04:()Ljava/lang/String;:__export__\nn_set_Custom04:(Ljava/lang/String;)V:__export__\nn_get_Custom05:()Ljava/lang/String;:__export__\nn_set_Custom05:(Ljava/lang/String;)V:__export__\nn_get_Custom06:()Ljava/lang/String;:__export__\nn_set_Custom06:(Ljava/lang/String;)V:__export__\nn_get_Custom07:()Ljava/lang/String;:__export__\nn_set_Custom07:(Ljava/lang/String;)V:__export__\nn_get_Custom08:()Ljava/lang/String;:__export__\nn_set_Custom08:(Ljava/lang/String;)V:__export__\nn_get_Custom09:()Ljava/lang/String;:__export__\nn_set_Custom09:(Ljava/lang/String;)V:__export__\nn_get_Custom10:()Ljava/lang/String;:__export__\nn_set_Custom10:(Ljava/lang/String;)V:__export__\nn_get_Custom11:()Ljava/lang/String;:__export__\nn_set_Custom11:(Ljava/lang/String;)V:__export__\nn_get_Custom12:()Ljava/lang/String;:__export__\nn_set_Custom12:(Ljava/lang/String;)V:__export__\nn_get_Custom13:()Ljava/lang/String;:__export__\nn_set_Custom13:(Ljava/lang/String;)V:__export__\nn_get_Custom14:()Ljava/lang/String;:__export__\nn_set_Custom14:(Ljava/lang/String;)V:__export__\nn_get_Custom15:()Ljava/lang/String;:__export__\nn_set_Custom15:(Ljava/lang/String;)V:__export__\nn_get_Custom16:()Ljava/lang/String;:__export__\nn_set_Custom16:(Ljava/lang/String;)V:__export__\nn_get_Custom17:()Ljava/lang/String;:__export__\nn_set_Custom17:(Ljava/lang/String;)V:__export__\nn_get_Custom18:()Ljava/lang/String;:__export__\nn_set_Custom18:(Ljava/lang/String;)V:__export__\nn_get_Custom19:()Ljava/lang/String;:__export__\nn_set_Custom19:(Ljava/lang/String;)V:__export__\nn_get_Custom20:()Ljava/lang/String;:__export__\nn_set_Custom20:(Ljava/lang/String;)V:__export__\n";
		// This call runs once, when the class is initialized, which is before any constructor or
		// accessor can run. It hands the assembly-qualified managed type name, written as
		// "Namespace.Type, Assembly", together with the method table to the runtime so that the
		// native methods can be bound. Renaming the managed type or assembly means changing this
		// string and the one in the constructor together.
		mono.android.Runtime.register ("Jaltefen.Payments.SDK.TransactionParameters, Jaltefen.Payments.SDK", TransactionParameters.class, __md_methods);
	}

	/**
	 * A Java-side constructor with no arguments. It is the only constructor shown here.
	 */
	public TransactionParameters ()
	{
		super ();
		// Activation runs only when the object is exactly TransactionParameters. For a subclass
		// instance the check fails, so no peer is activated in this constructor. The empty
		// signature string and empty argument array select the managed constructor that takes no
		// parameters.
		if (getClass () == TransactionParameters.class)
			mono.android.TypeManager.Activate ("Jaltefen.Payments.SDK.TransactionParameters, Jaltefen.Payments.SDK", "", this, new java.lang.Object[] {  });
	}
	/**
	 * This list holds strong references, keeping every added object reachable from the Java heap
	 * for as long as this instance is reachable or until the list is cleared. It starts null and
	 * is created on first use.
	 */
	private java.util.ArrayList refList;
	/**
	 * Each call appends, so adding the same object twice stores it twice, and a null argument is
	 * stored as an element.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first add. Instances that never receive a reference
		// allocate no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	/**
	 * Clearing empties the list but keeps it allocated, so a later add reuses the same ArrayList.
	 * If nothing was ever added, refList is still null and the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
