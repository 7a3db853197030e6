/*
 * Groups the UnitTest classes nested inside circuit-breaker, event-bus, plugin and
 * dependency-command classes into one JUnit Suite. A build that runs only top-level *Test classes
 * then runs them too.
 */
package com.netflix.nfhystrix;

import com.netflix.nfhystrix.eventbus.NFHystrixMetricsEventBus;
import com.netflix.nfhystrix.plugins.NFHystrixCommandExecutionHookChain;
import com.netflix.nfhystrix.plugins.NFHystrixCommandExecutionHookDecorator;
import com.netflix.nfhystrix.plugins.NFHystrixPropertiesCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommand;
import com.netflix.platform.dependencycommand.NFDependencyCommandCollapser;
import com.netflix.platform.dependencycommand.NFDependencyCommandEventType;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * Runs the UnitTest classes nested in the circuit-breaker sources (surefire skips nested classes).
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({
        // The suite runs these classes in the listed order. A nested UnitTest class runs here only
        // once it is added to this array.
        NFHystrixUtil.UnitTest.class,
        NFHystrixMetricsEventBus.UnitTest.class,
        NFHystrixCommandExecutionHookChain.UnitTest.class,
        NFHystrixCommandExecutionHookDecorator.UnitTest.class,
        NFHystrixPropertiesCommand.UnitTest.class,
        NFDependencyCommandEventType.UnitTest.class,
        NFDependencyCommand.UnitTest.class,
        NFDependencyCommandCollapser.UnitTest.class})
public class NestedUnitTestsTest {
}
