/*
 * Holds how a subscription fetches data and retries after repository failures, built through the
 * nested Builder. The builder's setters chain, and build checks maxStaggerDelay before the
 * constructor copies every builder field into a private Builder. Later changes to the caller's
 * builder therefore do not reach a built policy. The getters read from that copy.
 */
package com.netflix.hermes.subscriber;

/**
 * How a subscription fetches data and retries.
 */
public class SubscriptionPolicy {

	public enum FetchMode {
		/** only the latest announced version */
		latestVersion,
		/** every version announced since the last one consumed */
		allAnnouncedVersions,
		/** the last version announced before the go-back time */
		timeMachine
	}

	/**
	 * Created during class initialization, so the default maxStaggerDelay of 1000 must pass the
	 * check in build or the class fails to load.
	 */
	public static final SubscriptionPolicy DEFAULT_POLICY = new Builder().build();

	public static class Builder {
		private FetchMode fetchMode = FetchMode.latestVersion;
		/**
		 * -1 is the value kept when no go-back time is set.
		 */
		private long gobackTime = -1;
		private boolean readDataFromRepo = true;
		private boolean useCachedFile = false;
		/**
		 * Must stay positive; build rejects 0 or less.
		 */
		private int maxStaggerDelay = 1000;
		private int maxRetryNumWithRepoFailure = 5;
		private int expoBackoffUpperBoundRetryWithRepoFailure = 6;
		private long expoBackoffTimeUnitRetryWithRepoFailure = 1000;
		private boolean retryPreviousVersion = true;
		private boolean suppressExceptionForNullAnnounceValue = false;
		private boolean allowDelayedSubscription = false;
		private boolean allowDuplicateSubscription = false;

		public Builder fetchMode(FetchMode value) { fetchMode = value; return this; }
		public Builder gobackTime(long value) { gobackTime = value; return this; }
		public Builder readDataFromRepo(boolean value) { readDataFromRepo = value; return this; }
		public Builder useCachedFile(boolean value) { useCachedFile = value; return this; }
		public Builder maxStaggerDelay(int value) { maxStaggerDelay = value; return this; }
		public Builder maxRetryNumWithRepoFailure(int value) { maxRetryNumWithRepoFailure = value; return this; }
		public Builder expoBackoffUpperBoundRetryWithRepoFailure(int value) { expoBackoffUpperBoundRetryWithRepoFailure = value; return this; }
		public Builder expoBackoffTimeUnitRetryWithRepoFailure(long value) { expoBackoffTimeUnitRetryWithRepoFailure = value; return this; }
		public Builder retryPreviousVersion(boolean value) { retryPreviousVersion = value; return this; }
		public Builder suppressExceptionForNullAnnounceValue(boolean value) { suppressExceptionForNullAnnounceValue = value; return this; }
		public Builder allowDelayedSubscription(boolean value) { allowDelayedSubscription = value; return this; }
		public Builder allowDuplicateSubscription(boolean value) { allowDuplicateSubscription = value; return this; }

		/**
		 * Only maxStaggerDelay is checked; every other value is taken as set.
		 */
		public SubscriptionPolicy build() {
			if (maxStaggerDelay <= 0) {
				throw new IllegalArgumentException("maxStaggerDelay must be positive");
			}
			return new SubscriptionPolicy(this);
		}
	}

	private final Builder b;

	private SubscriptionPolicy(Builder builder) {
		// Copies field by field instead of keeping the caller's builder, so a builder reused after
		// build cannot change this policy. A field added to Builder must also be copied here, or
		// the built policy keeps that field's default.
		Builder copy = new Builder();
		copy.fetchMode = builder.fetchMode;
		copy.gobackTime = builder.gobackTime;
		copy.readDataFromRepo = builder.readDataFromRepo;
		copy.useCachedFile = builder.useCachedFile;
		copy.maxStaggerDelay = builder.maxStaggerDelay;
		copy.maxRetryNumWithRepoFailure = builder.maxRetryNumWithRepoFailure;
		copy.expoBackoffUpperBoundRetryWithRepoFailure = builder.expoBackoffUpperBoundRetryWithRepoFailure;
		copy.expoBackoffTimeUnitRetryWithRepoFailure = builder.expoBackoffTimeUnitRetryWithRepoFailure;
		copy.retryPreviousVersion = builder.retryPreviousVersion;
		copy.suppressExceptionForNullAnnounceValue = builder.suppressExceptionForNullAnnounceValue;
		copy.allowDelayedSubscription = builder.allowDelayedSubscription;
		copy.allowDuplicateSubscription = builder.allowDuplicateSubscription;
		this.b = copy;
	}

	/**
	 * Each getter reads the private copy, which is never handed out.
	 */
	public FetchMode getFetchMode() { return b.fetchMode; }
	public long getGobackTime() { return b.gobackTime; }
	public boolean readDataFromRepo() { return b.readDataFromRepo; }
	public boolean useCachedFile() { return b.useCachedFile; }
	public int getMaxStaggerDelay() { return b.maxStaggerDelay; }
	public int getMaxRetryNumWithRepoFailure() { return b.maxRetryNumWithRepoFailure; }
	public int getExpoBackoffUpperBoundRetryWithRepoFailure() { return b.expoBackoffUpperBoundRetryWithRepoFailure; }
	public long getExpoBackoffTimeUnitRetryWithRepoFailure() { return b.expoBackoffTimeUnitRetryWithRepoFailure; }
	public boolean retryPreviousVersion() { return b.retryPreviousVersion; }
	public boolean suppressExceptionForNullAnnounceValue() { return b.suppressExceptionForNullAnnounceValue; }
	public boolean allowDelayedSubscription() { return b.allowDelayedSubscription; }
	public boolean allowDuplicateSubscription() { return b.allowDuplicateSubscription; }
}
