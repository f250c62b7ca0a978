/*
 * Builds data files for the tests: create saves an .xml with two materials and count records, each
 * holding three points whose samples come from signal, then closes it so tests open it from disk.
 */
package com.dorteren.pulsardbs;

import java.io.File;
import java.util.GregorianCalendar;

/** Data files of R records as a read from the device leaves them. */
class Records
{
    static final int SAMPLES = 7714; // a 1 ms signal

    /** The signal of point p of record r: a decaying wave, its largest sample at 100. */
    static short[] signal(int r, int p)
    {
        short[] signal = new short[SAMPLES];
        // Samples before 100 stay zero; at 100 both the exp and cos terms are 1, so the peak is
        // 1000 * (r + 1), for example 3000 for r = 2, and a larger p stretches the wave.
        for (int i = 100; i < SAMPLES; i++)
            signal[i] = (short)(1000 * (r + 1) * Math.exp(-(i - 100) / 2000.0) * Math.cos((i - 100) / (10.0 + p)));
        return signal;
    }

    /** Saves name.xml with count records of three points (h1 1, 2, 3) each, and returns its path. */
    static String create(File folder, String name, int count)
    {
        String fileName = new File(folder, name + ".xml").getPath();
        Data data = new Data();
        data.create(fileName);
        String[] languages = {"english", "russian"};
        for (int i = 0; i < 2; i++)
        {
            Data.Material material = new Data.Material();
            material.id = i;
            material.name = i == 0 ? "Concrete" : "Бетон";
            material.language = languages[i];
            data.materialList.add(material);
        }
        for (int r = 0; r < count; r++)
        {
            Data.RItem item = data.new RItem();
            item.date = new GregorianCalendar(2024, 4, 10 + r, 9, 5, 7);
            item.number = r + 1;
            // Both material fields point at the same material, stored as id 0 in English and id 1
            // in Russian.
            item.materialEng = 0;
            item.materialRus = 1;
            item.measureDuration = 0;
            item.measureBaseL = 100 + r;
            item.step = 5;
            item.signalDeltaX = 1 / Model007.MEASURE_DOTS_PER_MCS_1MS;
            item.signalKY = 0.01f;
            item.comments = "record " + (r + 1);
            Data.RFactors2 factors = new Data.RFactors2();
            factors.a = new float[] {1, 0.01f, 0, 0};
            item.factors = factors;
            for (int p = 0; p < 3; p++)
            {
                Data.XiItem xi = data.new XiItem();
                xi.date = item.date;
                xi.number = p + 1;
                xi.h1 = p + 1;
                xi.h2 = p + 1.5f;
                // t grows by 5 per point and by 1 per record, and v is the base over t scaled by
                // 1000: record 1, point 0 has t 21 and v 1000 * 101 / 21 ≈ 4809.5.
                xi.t = 20 + 5 * p + r;
                xi.v = 1000f * item.measureBaseL / xi.t;
                xi.x = 10 * (p + 1);
                xi.firstLevelK = 0.5f;
                xi.setSignal(signal(r, p));
                item.xiList.add(xi);
            }
            data.rList.add(item);
        }
        data.save();
        data.close();
        return fileName;
    }
}
