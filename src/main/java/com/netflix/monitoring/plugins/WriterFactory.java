/*
 * A Guice singleton that holds the injected AWSManager and builds quota or CloudWatch writers
 * around a given writer, so callers never handle the AWSManager themselves.
 */
package com.netflix.monitoring.plugins;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.netflix.aws.AWSManager;

@Singleton
public class WriterFactory {

  private final AWSManager awsManager;

  @Inject
  public WriterFactory(AWSManager awsManager) {
    this.awsManager = awsManager;
  }

  public IStatWriter newQuotaWriter(String node, IStatWriter writer) {
    // Each new quota writer reads the current property values, so writers made later can have
    // different limits.
    return new QuotaStatWriter(awsManager, node, writer);
  }

  public IStatWriter newCloudWatchWriter(IStatWriter writer) {
    return new CloudWatchStatWriter(awsManager, writer);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("awsManager", awsManager).toString();
  }
}
