/*
 * Names each subscriber data column and tags it with the ColumnProperties flags passed to its
 * constant, exposing them through the SchemaColumnMetadata queries. The constructor copies the
 * flags into a per-constant EnumSet and widens PRIMARY_KEY so it also implies NOT_NULL,
 * UNIQUE_LOCAL and INSERT_ONLY. Every is... method then answers by set membership. A constant
 * written without arguments, such as time_for_tou, has an empty set, so every query returns false
 * for it.
 */
package com.netflix.custeng.subscriber.model;

import java.util.EnumSet;

public enum SubscriberSchema implements SchemaColumnMetadata {

	/**
	 * membership_status carries only NOT_NULL, so isNotNull is the one query that is true for it.
	 */
	membership_status( ColumnProperties.NOT_NULL ),
	time_for_tou,
	creator_identity,
	viewablePermission,
	acct_hold_restart_date,
	have_credit_card,
	in_free_trial,
	postal_code,
	hub_id,
	metro_id,
	metro_name,
	metro_state,
	state,
	country_id,
	has_rejoined,
	resource_last_modified,
	profile_id( ColumnProperties.MULTI_VALUED ),
	has_autoplayback,
	has_service,
	billing_partner,
	isProtected,
	sc_subscription_start,
	sc_period_num,
	sc_period_start,
	sc_period_end,
	sc_max_disc_out,
	sc_service_end,
	sc_cancel_requested_ts,
	/**
	 * Listing NOT_NULL and INSERT_ONLY again beside PRIMARY_KEY changes nothing, because the
	 * EnumSet ignores duplicates; cid ends with PRIMARY_KEY, NOT_NULL, UNIQUE_LOCAL and
	 * INSERT_ONLY.
	 */
	cid( ColumnProperties.PRIMARY_KEY, ColumnProperties.NOT_NULL, ColumnProperties.INSERT_ONLY ),
	profile_name( ColumnProperties.NOT_NULL, ColumnProperties.PII_ENCRYPTED ),
	first_name( ColumnProperties.NOT_NULL, ColumnProperties.PII_ENCRYPTED ),
	last_name( ColumnProperties.PII_ENCRYPTED ),
	guid( ColumnProperties.UNIQUE_LOCAL, ColumnProperties.NOT_NULL, ColumnProperties.INSERT_ONLY ),
	has_queue_sort_order,
	acct_owner_id( ColumnProperties.NOT_NULL ),
	api_token( ColumnProperties.UNIQUE_LOCAL, ColumnProperties.NOT_NULL, ColumnProperties.INSERT_ONLY ),
	profile_token( ColumnProperties.UNIQUE_LOCAL ),
	tracking_token( ColumnProperties.INSERT_ONLY ),
	email_unsub_token( ColumnProperties.INSERT_ONLY ),
	email_dc,
	email_cloud,
	email_fp_dc( ColumnProperties.UNIQUE_LOCAL ),
	/**
	 * UNIQUE_GLOBAL makes isUniqueColumn true here, as UNIQUE_LOCAL does for email_fp_dc.
	 */
	email_fp_cloud( ColumnProperties.UNIQUE_GLOBAL, ColumnProperties.NOT_NULL ),
	login_cloud,
	/**
	 * The four password columns carry TRANSIENT, which isTransient reads; of these four, only
	 * passwd_fp_cloud is also NOT_NULL.
	 */
	passwd_dc( ColumnProperties.TRANSIENT ),
	passwd_cloud( ColumnProperties.TRANSIENT ),
	passwd_fp_dc( ColumnProperties.TRANSIENT ),
	passwd_fp_cloud( ColumnProperties.TRANSIENT, ColumnProperties.NOT_NULL ),
	passwd_salt,
	passwd_key_version,
	passwd_fp_cloud_2( ColumnProperties.NOT_NULL ),
	billing_partner_handle,
	billing_partner_index( ColumnProperties.INDEXED ),
	next_billing_status_check_ts,
	acct_event_guid,
	last_account_event_ts,
	acct_event_sign,
	logged_acct_event_guid,
	email_domain,
	member_since,
	so_cid,
	subscription_id,
	passwd_version,
	birth_year( ColumnProperties.PII_ENCRYPTED ),
	gender( ColumnProperties.PII_ENCRYPTED ),
	maturity_level,
	cps,
	comm_nickname,
	stream_quality,
	resident_state,
	country_of_reg( ColumnProperties.NOT_NULL, ColumnProperties.INSERT_ONLY ),
	country_of_signup,
	primary_lang( ColumnProperties.NOT_NULL ),
	secondary_lang,
	tertiary_lang,
	i18n_create_ts,
	i18n_last_update_ts,
	max_concurrent_discs,
	max_discs_per_period,
	max_concurrent_streams,
	max_stream_units,
	stream_unit_type,
	content_access_type,
	has_dvd,
	cc_char_colour,
	cc_char_opacity,
	cc_char_size,
	cc_char_style,
	cc_char_edge_attrs,
	cc_char_edge_colour,
	cc_bg_colour,
	cc_bg_opacity,
	cc_window_colour,
	cc_window_opacity,
	media_pref( ColumnProperties.MULTI_VALUED ),
	adjstmnt( ColumnProperties.MULTI_VALUED ),
	tester_type_flag( ColumnProperties.MULTI_VALUED ),
	email_status,
	hold( ColumnProperties.MULTI_VALUED ),
	dated_hold( ColumnProperties.MULTI_VALUED ),
	profile_type,
	avatar_img,
	exp_type,
	profile_first_use_flag,
	ex_acct_owner_id,
	fb_id( ColumnProperties.UNIQUE_LOCAL ),
	fb_access_token,
	fb_permission_version,
	fb_connection_status,
	fb_first_name( ColumnProperties.PII_ENCRYPTED ),
	fb_last_name( ColumnProperties.PII_ENCRYPTED ),
	fb_img( ColumnProperties.MULTI_VALUED ),
	fb_create_ts,
	fb_last_update_ts,
	fb_last_connect_ts,
	/**
	 * A column can be both UNIQUE_LOCAL and MULTI_VALUED, so isUniqueColumn and isListColumn are
	 * both true for xuid and samsung_id.
	 */
	xuid( ColumnProperties.UNIQUE_LOCAL, ColumnProperties.MULTI_VALUED ),
	appltv_id( ColumnProperties.UNIQUE_LOCAL ),
	appltv_connect_status,
	samsung_id( ColumnProperties.UNIQUE_LOCAL, ColumnProperties.MULTI_VALUED ),
	samsung_connect_status,
	tou_last_modified_ts,
	tou_legal_text_ts,
	tou_impressions,
	tou_status,
	tou_cid( ColumnProperties.INDEXED ),
	/**
	 * Given only PRIMARY_KEY, yet the constructor adds NOT_NULL, UNIQUE_LOCAL and INSERT_ONLY, so
	 * isNotNull and isInsertOnly also return true for it.
	 */
	tou_cid_accept_year( ColumnProperties.PRIMARY_KEY ),
	opt_out_mail_id( ColumnProperties.MULTI_VALUED ),
	ecom_txn_id( ColumnProperties.MULTI_VALUED ),
	create_ts( ColumnProperties.NOT_NULL, ColumnProperties.INSERT_ONLY ),
	update_ts( ColumnProperties.NOT_NULL );

	/**
	 * An instance field, so each constant owns its own set; it starts empty and is filled only in
	 * the constructor.
	 */
	private final EnumSet<ColumnProperties> m_columnProperties = EnumSet.noneOf( ColumnProperties.class );

	private SubscriberSchema( ColumnProperties... colProps ) {
		// Varargs yields an empty array when no flags are written, so this guard matters only if
		// null is passed explicitly.
		if ( colProps != null ) {
			for ( ColumnProperties colProp : colProps ) {
				m_columnProperties.add( colProp );
				// a primary key is implicitly not null, locally unique and insert-only
				if (colProp == ColumnProperties.PRIMARY_KEY) {
					m_columnProperties.add(ColumnProperties.NOT_NULL);
					m_columnProperties.add(ColumnProperties.UNIQUE_LOCAL);
					m_columnProperties.add(ColumnProperties.INSERT_ONLY);
				} 		
			}
		}
	}

	/**
	 * The base of every query below: an EnumSet lookup on the flags fixed at construction.
	 */
	final public boolean isType(ColumnProperties colProp) {
		return m_columnProperties.contains(colProp);
	}
	
	public boolean isPrimaryKey() {	return isType(ColumnProperties.PRIMARY_KEY); }	
	public boolean isAssumedUnique() {return isType(ColumnProperties.UNIQUE_ASSUMED); }
	final public boolean isUniqueLocally() { return isType(ColumnProperties.UNIQUE_LOCAL); }
	final public boolean isUniqueGlobally() {return isType(ColumnProperties.UNIQUE_GLOBAL); }

	/**
	 * True if any of the three uniqueness flags is set, e.g. fb_id via UNIQUE_LOCAL,
	 * email_fp_cloud via UNIQUE_GLOBAL, and cid via the UNIQUE_LOCAL that its PRIMARY_KEY implies.
	 */
	final public boolean isUniqueColumn() {	return isUniqueGlobally() || isUniqueLocally() || isAssumedUnique(); }
	final public boolean isNotNull() { return isType(ColumnProperties.NOT_NULL); }
	final public boolean isPIIEncrypted() {	return isType(ColumnProperties.PII_ENCRYPTED); }
	final public boolean isIndexed() {return isType(ColumnProperties.INDEXED); }
	/**
	 * True for columns tagged MULTI_VALUED, such as profile_id and hold.
	 */
	final public boolean isListColumn() {return isType(ColumnProperties.MULTI_VALUED); }
	public boolean isInsertOnly() { return isType( ColumnProperties.INSERT_ONLY ); }
	public boolean isTransient() { return isType( ColumnProperties.TRANSIENT ); }
}
