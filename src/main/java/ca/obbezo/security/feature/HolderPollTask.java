/*
 * Timer task that tries once per tick to acquire the owner's holder and stops the owner's poller
 * on success, so polling ends after the first acquisition.
 */
package ca.obbezo.security.feature;

import java.util.TimerTask;

final class HolderPollTask extends TimerTask {
  private FeaturePoller owner;

  public final void run() {
    try {
      this.owner.holder.acquire();
      System.out.println(this.owner.holder.getFeatureId() + i.a_4("IHJlYWNxdWlyZWQu"));
      this.owner.stop();
    } catch (FeatureService.FeatureServiceException e) {
      if (this.owner.lastFailureMillis == null) {
        this.owner.lastFailureMillis = System.currentTimeMillis();
      }

      // Failure logging is throttled: the first failure only stamps the time, and a message is
      // printed once more than 60000 ms have passed since the last stamp, which then resets.
      if (System.currentTimeMillis() - this.owner.lastFailureMillis > 60000L) {
        this.owner.lastFailureMillis = System.currentTimeMillis();
        System.out.println(i.a_4("UmVhY3F1aXNpdGlvbiBvZiA=") + this.owner.holder.getFeatureId() + i.a_4("IGNvbnRpbnVlcyB0byBmYWlsOiA=") + e.getMessage());
      }
    } catch (ReacquiringFeatureHolder.FeatureNotAvailableException e) {
    }

  }

  HolderPollTask(FeaturePoller owner) {
    this.owner = owner;
  }
}
