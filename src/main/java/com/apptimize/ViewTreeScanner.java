/*
 * Builds the child node list for a tracked view by walking a ViewGroup's direct children and
 * turning the ones the ComponentFactory accepts into nodes through that factory. Before the walk,
 * it uses reflection to check the first child's layout-params class for two fields, and stores the
 * results in static flags shared by every instance. If the first field is missing, the scan
 * returns no children. If the second field exists, each child's index is read from that field
 * instead of its loop position. A non-zero ComponentFactory.mode accepts children regardless of
 * the filter but stops after the first loop iteration.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewTreeScanner extends ViewTarget
{
    private static final String[] strings = decode(new String[] { "", "", "", "", "", "", "" });
    private static final String tag2 = ViewTreeScanner.class.getSimpleName();
    /**
     * Null until a probe runs; isProbeSupported treats null the same as missing. Because it is
     * static, the latest probe by any scanner decides for all of them.
     */
    private static Boolean paramsFieldMissing = null;
    /**
     * Starts true and is overwritten by each probe; it is static, so it applies to every scanner.
     */
    private static Boolean hasIndexField = true;
    /**
     * Decides which children become nodes and creates them.
     */
    private ComponentFactory filter;

    public ViewTreeScanner(View view, TrackableNode parent, Integer index, ComponentFactory filter)
    {
        super(view, parent, index, filter);
        this.filter = filter;
    }

    // Literals are stored masked: each char is XOR-ed with a key that repeats every five chars
    private static String[] decode(String[] encoded)
    {
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 5)
                {
                    case 0:
                        mask = 55;
                        break;
                    case 1:
                        mask = 13;
                        break;
                    case 2:
                        mask = 120;
                        break;
                    case 3:
                        mask = 126;
                        break;
                    default:
                        mask = 80;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    @Override
    protected List<TrackedNode> collectChildren()
    {
        int mode = ComponentFactory.mode;
        List<TrackedNode> scannedChildren = new ArrayList<TrackedNode>();
        View viewReference = getViewRef().get();

        // If the reference has been cleared or the view is not a group, an empty list is returned.
        if (viewReference != null && viewReference instanceof ViewGroup)
        {
            ViewGroup vp = (ViewGroup) viewReference;

            // The probe acts only when the group has children; with none, the flags keep the
            // values from an earlier scan.
            probeLayoutParams(vp);

            if (!isProbeSupported())
            {
                return scannedChildren;
            }

            // Declared outside the loop so the catch block can name the params class of the child
            // being handled.
            ViewGroup.LayoutParams lp = null;
            for (int i = 0, count = vp.getChildCount(); i < count; ++i)
            {
                try
                {
                    View childView = vp.getChildAt(i);

                    //filter
                    if (filter.shouldTrack(childView) || mode != 0)
                    {
                        int index = i;

                        // the child's position is taken from its layout params when they carry it
                        if (hasIndexField)
                        {
                            lp = childView.getLayoutParams();
                            // A failure here, such as null params or a params class without this
                            // field, is caught below and only that child is skipped.
                            Field indexField = lp.getClass().getDeclaredField(strings[2]);
                            // setAccessible allows the field to be read even when it is not
                            // public.
                            indexField.setAccessible(true);
                            index = indexField.getInt(lp);
                        }

                        scannedChildren.add(filter.createNode(childView, this, index));
                    }
                }
                catch (Exception e)
                {
                    // The warning carries the position, the child count and the params class name,
                    // or a fixed literal when no params were read yet.
                    ApptimizeLogger.warning(tag2, strings[3] + i + strings[1] + count + " " + (lp == null ? strings[0] : lp.getClass().getName()), e);
                }

                // A non-zero mode limits the walk to the first child, whether or not it was added.
                if (mode != 0)
                {
                    break;
                }
            }
        }

        return scannedChildren;
    }

    private void probeLayoutParams(ViewGroup vp)
    {
        if (vp.getChildCount() > 0)
        {
            try
            {
                // Only the first child's params class is checked, and the result is applied to the
                // whole group.
                vp.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[6]);
                paramsFieldMissing = false;
            }
            catch (Exception e)
            {
                paramsFieldMissing = true;
                ApptimizeLogger.warningTagged(tag2, strings[4]);
            }

            try
            {
                vp.getChildAt(0).getLayoutParams().getClass().getDeclaredField(strings[5]);
                hasIndexField = true;
            }
            catch (Exception e)
            {
                hasIndexField = false;
            }
        }
    }

    private boolean isProbeSupported()
    {
        // True only when a probe has run and found the field.
        return paramsFieldMissing != null && !paramsFieldMissing;
    }
}
