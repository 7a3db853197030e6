package com.netflix.hermes.subscriber;

/**
 * Why a subscription task was scheduled.
 */
public enum TaskScheduleReason {
	timeMachine,
	initUpdate,
	notifiedNewData,
	retryLockContention,
	retryRepoFailure,
	retryTransientConsumerFailure,
	retryPreviousVersionForBadData
}
