/*
 * Collects long samples in a concurrent queue and reports the mean, maximum, percentiles, the
 * count of samples above 150, and a formatted line combining them. The array snapshot, the
 * statistics object and the mean are built on first use and then cached, so samples added after
 * those calls are not seen by them, while getMax and isEmpty read the queue live.
 */
package info.quavilor.client;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class Tracker {

  private DescriptiveStatistics stats;
  private final ConcurrentLinkedQueue<Long> queue = new ConcurrentLinkedQueue<>();
  private double mean = 0D;
  private Long[] values;


  public Tracker() {

  }

  public void trackLatency(long latency) {
    // Integer division by 1,000,000 drops the remainder, so 2,500,000 is stored as 2.
    queue.add(latency / 1000000);
  }

  public void trackTTL(long ttl) {
    queue.add(ttl);
  }


  public DescriptiveStatistics getStats() {
    if (stats == null) {
      stats = new DescriptiveStatistics(queue.size());
      queue.forEach(stats::addValue);
    }
    return stats;
  }


  public double getMean() {
    // A mean of zero or below is never treated as cached, so it is recomputed on each call.
    if (mean > 0) {
      return mean;
    }
    double sum = 0;
    int i = 0;
    for (Long d : queue) {
      if (d != null) {
        sum += d;
        i++;
      }
    }
    if (i > 0) {
      mean = sum / i;
      return mean;
    } else {
      return 0D;
    }

  }

  public boolean isEmpty() {
    return this.queue.isEmpty();
  }

  public Long[] getValues() {
    if (values == null) {
      values = queue.toArray(new Long[queue.size()]);
    }
    return values;
  }

  public String computeStats(boolean printOutliers) {
    Long[] stats = getValues();

    double avg = getMean();
    double p99 = getPercentile(0.99);
    double p999 = getPercentile(0.999);
    double max = getMax();
    String outliers = "";
    int outliersCount = 0;
    for (int i = 0; i < stats.length; i++) {
      double element = stats[i];
      // Samples above 150 are counted by their position in the snapshot; when printing, each adds
      // a pair such as {3,212.0},.
      if (element > 150) {
        if (printOutliers) {
          outliers += "{" + i + "," + element + "},";
        }
        outliersCount++;
      }
    }
    String msg = MessageFormat.format(
        "avg={0,number,integer}, 99%={1,number,integer}, 99.9%={2,number,integer}, max={3,number,integer}, >150={4,number,integer}",
        avg, p99, p999, max, outliersCount);
    if (printOutliers) {
      msg += "\n" + outliers;
    }
    return msg;
  }

  public double getMax() {
    double max = 0;
    for (Long l : queue) {
      if (l != null) {
        max = l > max ? l : max;
      }
    }
    return max;
  }

  public double getPercentile(double percentile) {
    final int size = queue.isEmpty() ? 0 : getValues().length;
    if (size > 0) {
      Long[] values = getValues();
      Long[] sorted = Arrays.copyOf(values, values.length);
      Arrays.sort(sorted);
      // With 10 samples and 0.99, ceil(9.9) is 10, which is clamped to 9, the largest sample; with
      // 1000 samples it picks index 990.
      int index = (int) Math.ceil(percentile * size);
      index = index > size - 1 ? size - 1 : index;
      return sorted[index];
    } else {
      return 0D;
    }
  }

}
