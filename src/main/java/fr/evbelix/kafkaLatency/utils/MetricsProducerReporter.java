package fr.evbelix.kafkaLatency.utils;

import java.util.Map;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;

//Logs the producer's own metrics once it has sent its records
public class MetricsProducerReporter {
    //Logger
    private static final Logger logger = Logger.getLogger(MetricsProducerReporter.class);

    private final Producer<?, ?> producer;

    /**
     * Only the reference is kept; metrics are read again on each displayMetrics call.
     */
    public MetricsProducerReporter(Producer<?, ?> producer) {
        this.producer = producer;
    }

    //One line per metric: group, name, tags and value, e.g. record-send-total
    public void displayMetrics() {
        for (Map.Entry<MetricName, ? extends Metric> entry : producer.metrics().entrySet()) {
            MetricName name = entry.getKey();
            // Values are those current at call time, in whatever order producer.metrics() returns
            // them.
            logger.info(name.group() + " " + name.name() + " " + name.tags() + " : " + entry.getValue().metricValue());
        }
    }

}
