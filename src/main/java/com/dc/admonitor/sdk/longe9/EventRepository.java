/*
 * Persists DcEvent objects through ADDao so that queued events outlive individual polling ticks,
 * converting between DcEvent fields and EventInfo rows. The constructor needs Longe9ADMonitorSDK's
 * context to be set already.
 */
package com.dc.admonitor.sdk.longe9;

import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.dc.admonitor.sdk.api.IEvent;
import com.dc.admonitor.sdk.api.IEventRepository;
import com.dc.admonitor.sdk.utils.ADDao;
import com.dc.admonitor.sdk.utils.EventInfo;

import java.util.ArrayList;
import java.util.List;

public class EventRepository implements IEventRepository {

    private ADDao mADDao;

    public EventRepository() {
        mADDao = new ADDao(Longe9ADMonitorSDK.getInstance().getAppContext());
    }

    @Override
    public void save(IEvent event) {
        // 保存至本地存储
        if (event instanceof DcEvent) {
            DcEvent dcEvent = (DcEvent) event;
            int idx = mADDao.insertData(dcEvent.getEventId(),
                    dcEvent.getEventName(), dcEvent.getExtra(),
                    dcEvent.getTimeStamp());
            // The index returned by the insert becomes the id that remove later deletes by.
            dcEvent.setId(idx);
        }
    }

    @Override
    public void remove(IEvent event) {
        mADDao.deleteData(event.getId());
    }

    @Override
    public List<IEvent> getEvents() {
        List<EventInfo> list = mADDao.getAllData();
        List<IEvent> events = new ArrayList<>();
        // A null or empty result yields an empty list, which EventSender reads as the signal to
        // stop polling.
        if (list != null && list.size() > 0) {
            for (EventInfo eventInfo : list) {
                // The extra payload comes back from the jsonStr column.
                DcEvent event = new DcEvent(eventInfo.eventId, eventInfo.eventName, eventInfo.jsonStr, eventInfo.timeStamp);
                event.setId(eventInfo.id);
                events.add(event);
            }
        }

        return events;
    }
}
