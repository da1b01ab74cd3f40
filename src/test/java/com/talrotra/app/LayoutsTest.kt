/*
 * Inflates every layout named in reached and checks that each listed id resolves to a view of the
 * stated class. A renamed, removed or retyped view in the XML therefore fails here, where it would
 * otherwise fail when the code reaches it. Widget layouts, whose names start with "wid", go
 * through RemoteViews.apply, the way a home screen builds them. The others are inflated with a
 * LayoutInflater under an AppCompat theme. Each map value is split on spaces into class groups,
 * then on ":" and "," into a class name and id names, which getIdentifier turns into ids.
 */
package com.talrotra.app

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every layout the code names inflates (widget layouts as a home screen applies RemoteViews), and
 * holds each view the code reaches, of the class its calls need.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    /**
     * The Robolectric application, so resource names resolve against the app's own package.
     */
    private val context = Phone.context

    /** Per layout: class:ids the code looks up, sets or binds. */
    private val reached = mapOf(
        "activity_configuracion_widget" to "Button:botonAbrirApp,botonAbrirEstacion,botonCancelar TextView:estacionActualTitulo2,estacionActualTitulo,misEstaciones,noEstaciones,addStations ListView:listViewConfiguracion,listViewEstacionActual",
        "activity_widget_options" to "TextView:widget_subtitle,buttonUpdate,buttonStation,buttonSettings ImageButton:close_button LinearLayout:buttonActualizarWidget,buttonAsignarEstacion,buttonCambiarUnidades",
        "list_item_with_tick" to "TextView:textViewItem ImageView:imageViewTick",
        "wid10_layout" to "View:overlay_layout10,wid10Menu,wid10AbrirApp TextView:wid10Zone,wid10Humedad,wid10Description,wid10DateFooter1,wid10Date ImageView:wid10DateIco",
        "wid11_layout" to "TextView:pro_text11,wid11Zone,wid11DateFooter1,wid11DateFooter2,wid11Temp,wid11Date View:pro_layout11,candado11,wid11Menu,overlay_layout11,wid11AbrirApp ImageView:wid11Gota",
        "wid12_layout" to "View:overlay_layout12,wid12Menu,wid12AbrirApp TextView:wid12Zone,wid12Description,wid12Date ImageView:wid12AirCara,wid12bar1,wid12bar2,wid12bar3,wid12bar4,wid12bar5,wid12bar6",
        "wid13_layout" to "TextView:pro_text13,wid13Zone,time1,height1,coef1,time2,height2,coef2,time3,height3,coef3,time4,height4,coef4,time5,height5,coef5,time6,height6,coef6 View:pro_layout13,overlay_layout13,candado13,wid13Menu,wid13AbrirApp ImageView:image1,imageCoef1,image2,imageCoef2,image3,imageCoef3,image4,imageCoef4,image5,imageCoef5,image6,imageCoef6",
        "wid14_layout" to "View:overlay_layout14,wid14Menu,wid14AbrirApp TextView:wid14Zone,wid14Altura,wid14Date,wid14DateFooter1,wid14Description,time1,time2,time3,time4 ImageView:wid14IcoFooter1,image1,image2,image3,image4",
        "wid15_layout" to "TextView:pro_text15,wid15Zone,time1_1,time2_1,wid15Circle01,time1_2,time2_2,wid15Circle02,time1_3,time2_3,wid15Circle03,time1_4,time2_4,wid15Circle04,time1_5,time2_5,wid15Circle05 View:pro_layout15,candado15,wid15Menu,overlay_layout15,wid15AbrirApp,wid15Fish_1,wid15Circle_1,wid15Fish_2,wid15Circle_2,wid15Fish_3,wid15Circle_3,wid15Fish_4,wid15Circle_4,wid15Fish_5,wid15Circle_5 ImageView:wid15Fish_1_1,wid15Fish_1_2,wid15Fish_1_3,wid15Fish_2_1,wid15Fish_2_2,wid15Fish_2_3,wid15Fish_3_1,wid15Fish_3_2,wid15Fish_3_3,wid15Fish_4_1,wid15Fish_4_2,wid15Fish_4_3,wid15Fish_5_1,wid15Fish_5_2,wid15Fish_5_3",
        "wid16_layout" to "TextView:pro_text16,wid16Zone,wid16Altura,wid16Date,time1,time1_2,time2,time2_2,time3,time3_2,time4,time4_2 View:pro_layout16,candado16,wid16Menu,overlay_layout16,wid16AbrirApp ImageView:image1,image2,image3,image4",
        "wid17_layout" to "TextView:pro_text17,wid17Zone,wid17DateFooter2,wid17VelocidadActual,wid17DateFooter1,velocidad1,velocidad2,velocidad3,velocidad4,velocidad5,velocidad6,time1,time2,time3,time4,time5,time6,wid17Description,wid17Date View:pro_layout17,candado17,wid17Menu,overlay_layout17,wid17AbrirApp ImageView:image6,image5,image4,image3,image2,image1,wid17IcoFooter1",
        "wid18_layout" to "TextView:pro_text18,wid18Zone,wid18DateFooter2,wid18VelocidadActual,wid18DateFooter1,velocidad1,velocidad2,velocidad3,velocidad4,velocidad5,velocidad6,time1,time2,time3,time4,time5,time6,wid18Description,wid18Date View:pro_layout18,candado18,wid18Menu,overlay_layout18,wid18AbrirApp ImageView:image6,image5,image4,image3,image2,image1,wid18IcoFooter1",
        "wid19_layout" to "TextView:wid19Zone,wid19Date,wid19VelocidadActual,wid19Description,wid19DateFooter1,wid19DateFooter2,time1,time2,time3,time4,time5,time6,velocidad1,velocidad2,velocidad3,velocidad4,velocidad5,velocidad6,pro_text19 View:wid19Menu,wid19AbrirApp,overlay_layout19,pro_layout19,candado19 ImageView:wid19DateIco,wid19IcoFooter1,wid19IcoFooter2,image1,image2,image3,image4,image5,image6",
        "wid1_layout" to "TextView:wid1Zone,wid1Hour,wid1Date,wid1Description,wid1DateFooter1,wid1DateFooter2,pro_text1 View:wid1Menu,wid1AbrirApp,overlay_layout,pro_layout1,candado1 ImageView:wid1DateIco,wid1IcoFooter1,wid1IcoFooter2",
        "wid20_layout" to "View:overlay_layout20,wid20Menu,wid20AbrirApp TextView:wid20Zone,wid20PresionActual,wid20DateFooter1,velocidad1,velocidad2,velocidad3,velocidad4,velocidad5,velocidad6,time1,time2,time3,time4,time5,time6,wid20Date ImageView:wid20IcoFooter1",
        "wid21_layout" to "View:overlay_layout21,wid21Menu,wid21AbrirApp TextView:wid21Zone,wid21TemperaturaActual,wid21DateFooter1,wid21DateFooter2,wid21Description,temperatura1,temperatura2,temperatura3,temperatura4,temperatura5,temperatura6,time1,time2,time3,time4,time5,time6 ImageView:wid21IcoFooter1,image6,image5,image4,image3,image2,image1",
        "wid22_layout" to "TextView:pro_text22,wid22Zone,wid22CoefActual1,wid22CoefActual2,wid22Description,coef1,coef2,coef3,coef4,coef5,coef6,time1,time2,time3,time4,time5,time6,wid22Date,wid22CoefActualBarra View:pro_layout22,candado22,wid22Menu,overlay_layout22,wid22AbrirApp ImageView:wid22IcoFooter2,image1,image2,image3,image4,image5,image6",
        "wid23_layout" to "View:overlay_layout23,wid23Menu,wid23AbrirApp TextView:wid23Zone,wid23DateFooter1,wid23DateFooter2,time1,time2,time3,time4,wid23Date,wid23Description,wid23Description2 ImageView:wid23IcoFooter2,wid23IcoFooter1,wid23Moon,image4,image3,image2,image1",
        "wid24_layout" to "View:overlay_layout24,wid24Menu,wid24AbrirApp,wid24RainIco1,wid24RainIco2,wid24RainIco3,wid24RainIco4 TextView:wid24Zone,wid24Rain1,wid24Rain2,wid24Rain3,wid24Rain4,temperatura1,temperatura2,temperatura3,temperatura4,time1,time2,time3,time4 ImageView:wid9DateIco,image4,image3,image2,image1",
        "wid2_layout" to "View:overlay_layout2,wid2Menu,wid2AbrirApp TextView:wid2Zone,wid2Hour,wid2DateFooter1,wid2Description,wid2Date,wid2DateFooter2 ImageView:wid2DateIco,wid2IcoFooter2,wid2IcoFooter1",
        "wid3_layout" to "View:overlay_layout3,wid3Menu,wid3AbrirApp TextView:wid3Zone,wid3DateFooter1,wid3DateFooter2,wid3Date,wid3Description ImageView:wid3IcoFooter2,wid3IcoFooter1,wid3Moon",
        "wid4_layout" to "TextView:pro_text4,wid4Zone,wid4Date,wid4DateFooter1,wid4DateFooter2,wid4DateFooter3 View:pro_layout4,candado4,wid4Menu,overlay_layout4,wid4AbrirApp,wid4Circle_1,wid4Circle01,wid4Circle_2,wid4Circle02,wid4Circle_3,wid4Circle03,wid4Circle_4,wid4Circle04,wid4Circle_5,wid4Circle05 ImageView:wid4Fish01,wid4Fish02,wid4Fish03",
        "wid5_layout" to "View:overlay_layout5,wid5Menu,wid5AbrirApp TextView:wid5Zone,wid5Barometer,wid5Description,wid5DateFooter1,wid5Date ImageView:wid5DateIco,wid5IcoFooter1",
        "wid6_layout" to "TextView:wid6Zone,wid6Date,wid6Meter,wid6Description,wid6DateFooter1,wid6DateFooter2,pro_text6 View:wid6Menu,wid6AbrirApp,overlay_layout6,pro_layout6,candado6 ImageView:wid6DateIco,wid6IcoFooter1,wid6IcoFooter2",
        "wid7_layout" to "TextView:pro_text7,wid7Zone,wid7DateFooter2,wid7Meter,wid7DateFooter1,wid7Date View:pro_layout7,candado7,wid7Menu,overlay_layout7,wid7AbrirApp ImageView:wid7IcoFooter1,wid7bar1,wid7bar2,wid7bar3,wid7bar4,wid7bar5,wid7bar6,wid7bar7,wid7bar8,wid7bar9,wid7bar10,wid7bar11,wid7bar12",
        "wid8_layout" to "TextView:pro_text8,wid8Zone,wid8DateFooter2,wid8Meter,wid8DateFooter1,wid8Date View:pro_layout8,candado8,wid8Menu,overlay_layout8,wid8AbrirApp ImageView:wid8IcoFooter1,wid8bar1,wid8bar2,wid8bar3,wid8bar4,wid8bar5,wid8bar6,wid8bar7,wid8bar8,wid8bar9,wid8bar10,wid8bar11,wid8bar12",
        "wid9_layout" to "View:overlay_layout9,wid9Menu,wid9AbrirApp TextView:wid9Zone,wid9Meter,wid9DateFooter1,wid9DateFooter2,wid9Rain,wid9Description ImageView:wid9RainIco,wid9DateIco",
    )

    @Test
    fun everyLayoutInflatesWithTheViewsItsCodeReaches() {
        // Activity layouts may use AppCompat views and theme attributes, which fail to inflate
        // without an AppCompat theme. DayNight serves both the light and dark resources.
        val themed = ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat_DayNight)
        // A mapOf literal keeps its declared order. Every failure message starts with the layout
        // name, so the failing entry is easy to find.
        for ((layout, classes) in reached) {
            // getIdentifier returns 0 when no layout has that name, and the next assertion turns
            // that into a failure naming the layout.
            val id = context.resources.getIdentifier(layout, "layout", context.packageName)
            assertTrue(layout, id != 0)
            // The prefix decides the path: all widget layouts in the map begin with "wid", and the
            // activity and list item layouts do not.
            val root: View = if (layout.startsWith("wid")) {
                // apply inflates the layout's views into the FrameLayout as parent and returns the
                // root, as a host showing a widget does. A view class RemoteViews does not accept
                // fails at this step.
                RemoteViews(context.packageName, id).apply(context, FrameLayout(context))
            } else {
                LayoutInflater.from(themed).inflate(id, null)
            }
            // Only widget layouts must hold widget_background, because WidgetsPro.colorear sets
            // that view's background resource whatever the widget.
            if (layout.startsWith("wid")) assertNotNull(layout, root.findViewById(R.id.widget_background))
            for (group in classes.split(" ")) {
                // "TextView:textViewItem" splits into "TextView" and "textViewItem". A group
                // without a ":" would throw here when the second component is read.
                val (className, names) = group.split(":")
                // Plain "View" is looked up in android.view and every other name in
                // android.widget. A class from any other package would throw
                // ClassNotFoundException instead of failing an assertion.
                val type = Class.forName(if (className == "View") "android.view.View" else "android.widget.$className")
                for (name in names.split(",")) {
                    // An id name with no resource resolves to 0, which no inflated view carries,
                    // so the null check below catches misspelt names as well as missing views.
                    val view = root.findViewById<View>(context.resources.getIdentifier(name, "id", context.packageName))
                    assertNotNull("$layout: $name", view)
                    // isInstance also accepts subclasses: a Button passes as a TextView and any
                    // view passes as View. The stated class is the least the code's lookups need.
                    assertTrue("$layout: $name is a $className", type.isInstance(view))
                }
            }
        }
    }
}
