/*
 * Writes size-prefixed fields into Android Parcels, registers one encoder per logged data class,
 * and offers static helpers for system properties, app-op permission checks, array copies and
 * coroutine error reporting. Fixed-size fields pack their byte length into the upper half of the
 * id word. Variable-size fields go through writeHeader, which leaves a zero size slot, and then
 * finishSizedBlock, which patches the real length into it. The two must always be called as a pair
 * on the same parcel, with no repositioning in between. Property reads go from readIntProperty to
 * readLongProperty to parseLongProperty. Array copies grow their buffer when the collection yields
 * more elements than its reported size.
 */
package app.codec

import a2.*
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.Process
import android.view.View
import androidx.lifecycle.k_2
import com.velvevex.R
import java.io.Closeable
import java.util.Arrays
import java.util.Collections
import m.Callbacks
import m.ModelItemHolder
import app.pool.b_2
import w.SettingsPage
import w.WhitelistClickListener
import y3.i_2
import y3.m_2
import y3.n_2
import y3.p_2

/**
 * Registers the encoders for the logged data types and holds static helpers for
 * size-prefixed parcel fields, collection-to-array copies, system properties and
 * image hashing.
 */
class ParcelCodec() : k2.a_2, i0.a_2.b_2, WhitelistClickListener {

    /**
     * The variant argument is not stored, so this produces the same object as the no-argument
     * constructor.
     */
    constructor(variant: Int) : this()

    /**
     * Pairs each data class with the shared a member of its encoder object. Adding a logged type
     * means adding one more line here.
     */
    override fun configure(registry: k2.b_2) {
        registry.registerEncoder(pb::class.java, k5.a)
        registry.registerEncoder(jf::class.java, f9.a)
        registry.registerEncoder(sb::class.java, l5.a)
        registry.registerEncoder(yb::class.java, n5.a)
        registry.registerEncoder(wb::class.java, m5.a)
        registry.registerEncoder(xb::class.java, o5.a)
        registry.registerEncoder(ia::class.java, e4.a)
        registry.registerEncoder(ha::class.java, d4.a)
        registry.registerEncoder(bb::class.java, z4.a)
        registry.registerEncoder(we::class.java, o8.a)
        registry.registerEncoder(ga::class.java, c4.a)
        registry.registerEncoder(fa::class.java, b4.a)
        registry.registerEncoder(fd::class.java, y6.a)
        registry.registerEncoder(dg::class.java, s4.a)
        registry.registerEncoder(xa::class.java, v4.a)
        registry.registerEncoder(va::class.java, r4.a)
        registry.registerEncoder(gd::class.java, z6.a)
        registry.registerEncoder(te::class.java, l8.a)
        registry.registerEncoder(ue::class.java, m8.a)
        registry.registerEncoder(se::class.java, k8.a)
        registry.registerEncoder(cc::class.java, u5.a)
        registry.registerEncoder(cg::class.java, l3_2.a)
        registry.registerEncoder(dc::class.java, w5.a)
        registry.registerEncoder(od::class.java, h7.a)
        registry.registerEncoder(rd::class.java, k7.a)
        registry.registerEncoder(qd::class.java, j7.a)
        registry.registerEncoder(pd::class.java, i7.a)
        registry.registerEncoder(ae::class.java, t7.a)
        registry.registerEncoder(be::class.java, u7.a)
        registry.registerEncoder(de::class.java, w7.a)
        registry.registerEncoder(ce::class.java, v7.a)
        registry.registerEncoder(bc::class.java, t5.a)
        registry.registerEncoder(ee::class.java, x7.a)
        registry.registerEncoder(fe::class.java, y7.a)
        registry.registerEncoder(ge::class.java, z7.a)
        registry.registerEncoder(he::class.java, a8.a)
        registry.registerEncoder(le::class.java, d8.a)
        registry.registerEncoder(ke::class.java, e8.a)
        registry.registerEncoder(zd::class.java, p7.a)
        registry.registerEncoder(fb::class.java, e5.a)
        registry.registerEncoder(xd::class.java, r7.a)
        registry.registerEncoder(wd::class.java, q7.a)
        registry.registerEncoder(yd::class.java, s7.a)
        registry.registerEncoder(ve::class.java, n8.a)
        registry.registerEncoder(pf::class.java, l9.a)
        registry.registerEncoder(u9::class.java, q3_2.a)
        registry.registerEncoder(s9::class.java, o3_2.a)
        registry.registerEncoder(r9::class.java, n3_2.a)
        registry.registerEncoder(t9::class.java, p3_2.a)
        registry.registerEncoder(w9::class.java, s3_2.a)
        registry.registerEncoder(v9::class.java, r3_2.a)
        registry.registerEncoder(x9::class.java, t3_2.a)
        registry.registerEncoder(y9::class.java, u3_2.a)
        registry.registerEncoder(z9::class.java, v3_2.a)
        registry.registerEncoder(aa::class.java, w3_2.a)
        registry.registerEncoder(ba::class.java, x3_2.a)
        registry.registerEncoder(q1_2::class.java, h3_2.a)
        registry.registerEncoder(s1_2::class.java, j3_2.a)
        registry.registerEncoder(r1_2::class.java, i3_2.a)
        registry.registerEncoder(db::class.java, c5.a)
        registry.registerEncoder(ka::class.java, f4.a)
        registry.registerEncoder(f0_2::class.java, v1_2.a)
        registry.registerEncoder(e0_2::class.java, w1_2.a)
        registry.registerEncoder(ta::class.java, p4.a)
        registry.registerEncoder(h0::class.java, x1_2.a)
        registry.registerEncoder(g0_2::class.java, y1_2.a)
        registry.registerEncoder(t0_2::class.java, j2_2.a)
        registry.registerEncoder(s0_2::class.java, k2_2.a)
        registry.registerEncoder(j0_2::class.java, z1_2.a)
        registry.registerEncoder(i0_2::class.java, a2_2.a)
        registry.registerEncoder(z0_2::class.java, p2_2.a)
        registry.registerEncoder(y0_2::class.java, q2_2.a)
        registry.registerEncoder(d1_2::class.java, t2_2.a)
        registry.registerEncoder(c1_2::class.java, u2_2.a)
        registry.registerEncoder(p1_2::class.java, f3_2.a)
        registry.registerEncoder(o1_2::class.java, g3_2.a)
        registry.registerEncoder(f1_2::class.java, v2_2.a)
        registry.registerEncoder(e1_2::class.java, w2_2.a)
        registry.registerEncoder(h1_2::class.java, x2_2.a)
        registry.registerEncoder(g1_2::class.java, y2_2.a)
        registry.registerEncoder(xf::class.java, r8.a)
        registry.registerEncoder(qf::class.java, g4.a)
        registry.registerEncoder(uf::class.java, s5.a)
        registry.registerEncoder(tf::class.java, r5.a)
        registry.registerEncoder(rf::class.java, t4.a)
        registry.registerEncoder(wf::class.java, q8.a)
        registry.registerEncoder(vf::class.java, p8.a)
        registry.registerEncoder(yf::class.java, s8.a)
        registry.registerEncoder(sf::class.java, a5.a)
        registry.registerEncoder(bg::class.java, n9.a)
        registry.registerEncoder(ag::class.java, o9.a)
        registry.registerEncoder(zf::class.java, m9.a)
        registry.registerEncoder(ye::class.java, u8.a)
        registry.registerEncoder(cb::class.java, b5.a)
        registry.registerEncoder(hb::class.java, f5.a)
        registry.registerEncoder(q9::class.java, m3_2.a)
        registry.registerEncoder(ya::class.java, w4.a)
        registry.registerEncoder(eb::class.java, d5.a)
        registry.registerEncoder(ua::class.java, q4.a)
        registry.registerEncoder(ma::class.java, i4.a)
        registry.registerEncoder(na::class.java, j4.a)
        registry.registerEncoder(la::class.java, h4.a)
        registry.registerEncoder(oa::class.java, k4.a)
        registry.registerEncoder(ac::class.java, q5.a)
        registry.registerEncoder(zb::class.java, p5.a)
        registry.registerEncoder(d0_2::class.java, t1_2.a)
        registry.registerEncoder(mf::class.java, i9.a)
        registry.registerEncoder(of::class.java, k9.a)
        registry.registerEncoder(nf::class.java, j9.a)
        registry.registerEncoder(p9::class.java, k3_2.a)
        registry.registerEncoder(ea::class.java, a4_2.a)
        registry.registerEncoder(da::class.java, z3_2.a)
        registry.registerEncoder(ca::class.java, y3_2.a)
        registry.registerEncoder(cd::class.java, u6.a)
        registry.registerEncoder(ed::class.java, x6.a)
        registry.registerEncoder(dd::class.java, v6.a)
        registry.registerEncoder(r0_2::class.java, h2_2.a)
        registry.registerEncoder(q0_2::class.java, i2_2.a)
        registry.registerEncoder(hd::class.java, a7.a)
        registry.registerEncoder(kd::class.java, d7.a)
        registry.registerEncoder(id::class.java, b7.a)
        registry.registerEncoder(jd::class.java, c7.a)
        registry.registerEncoder(v0_2::class.java, l2_2.a)
        registry.registerEncoder(u0_2::class.java, m2_2.a)
        registry.registerEncoder(df::class.java, a9.a)
        registry.registerEncoder(cf::class.java, z8.a)
        registry.registerEncoder(kf::class.java, g9.a)
        registry.registerEncoder(lf::class.java, h9.a)
        registry.registerEncoder(sd::class.java, l7.a)
        registry.registerEncoder(vd::class.java, o7.a)
        registry.registerEncoder(td::class.java, m7.a)
        registry.registerEncoder(ud::class.java, n7.a)
        registry.registerEncoder(ab::class.java, y4.a)
        registry.registerEncoder(b1_2::class.java, r2_2.a)
        registry.registerEncoder(a1_2::class.java, s2_2.a)
        registry.registerEncoder(za::class.java, x4.a)
        registry.registerEncoder(wa::class.java, u4.a)
        registry.registerEncoder(ld::class.java, e7.a)
        registry.registerEncoder(nd::class.java, g7.a)
        registry.registerEncoder(md::class.java, f7.a)
        registry.registerEncoder(x0_2::class.java, n2_2.a)
        registry.registerEncoder(w0_2::class.java, o2_2.a)
        registry.registerEncoder(sc::class.java, k6.a)
        registry.registerEncoder(tc::class.java, l6.a)
        registry.registerEncoder(uc::class.java, m6.a)
        registry.registerEncoder(n0_2::class.java, d2_2.a)
        registry.registerEncoder(m0_2::class.java, e2_2.a)
        registry.registerEncoder(pc::class.java, h6.a)
        registry.registerEncoder(qc::class.java, i6.a)
        registry.registerEncoder(rc::class.java, j6.a)
        registry.registerEncoder(l0_2::class.java, b2_2.a)
        registry.registerEncoder(k0::class.java, c2_2.a)
        registry.registerEncoder(vc::class.java, n6.a)
        registry.registerEncoder(wc::class.java, o6.a)
        registry.registerEncoder(xc::class.java, p6.a)
        registry.registerEncoder(yc::class.java, q6.a)
        registry.registerEncoder(p0_2::class.java, f2_2.a)
        registry.registerEncoder(o0_2::class.java, g2_2.a)
        registry.registerEncoder(af::class.java, v8.a)
        registry.registerEncoder(ze::class.java, w8.a)
        registry.registerEncoder(ib::class.java, g5.a)
        registry.registerEncoder(kb::class.java, i5.a)
        registry.registerEncoder(jb::class.java, h5.a)
        registry.registerEncoder(lb::class.java, j5.a)
        registry.registerEncoder(me::class.java, f8.a)
        registry.registerEncoder(ne::class.java, g8.a)
        registry.registerEncoder(l1_2::class.java, b3_2.a)
        registry.registerEncoder(k1_2::class.java, c3_2.a)
        registry.registerEncoder(ef::class.java, b9.a)
        registry.registerEncoder(ie::class.java, b8.a)
        registry.registerEncoder(je::class.java, c8.a)
        registry.registerEncoder(j1_2::class.java, z2_2.a)
        registry.registerEncoder(i1_2::class.java, a3_2.a)
        registry.registerEncoder(bf::class.java, y8.a)
        registry.registerEncoder(oc::class.java, y5.a)
        registry.registerEncoder(mc::class.java, g6.a)
        registry.registerEncoder(jc::class.java, d6.a)
        registry.registerEncoder(ic::class.java, c6.a)
        registry.registerEncoder(kc::class.java, e6.a)
        registry.registerEncoder(lc::class.java, f6.a)
        registry.registerEncoder(hc::class.java, b6.a)
        registry.registerEncoder(ec::class.java, x5.a)
        registry.registerEncoder(gc::class.java, a6.a)
        registry.registerEncoder(fc::class.java, z5.a)
        registry.registerEncoder(ad::class.java, s6.a)
        registry.registerEncoder(ra::class.java, n4.a)
        registry.registerEncoder(zc::class.java, r6.a)
        registry.registerEncoder(bd::class.java, t6.a)
        registry.registerEncoder(qa::class.java, m4.a)
        registry.registerEncoder(sa::class.java, o4.a)
        registry.registerEncoder(xe::class.java, t8.a)
        registry.registerEncoder(pe::class.java, h8.a)
        registry.registerEncoder(hf::class.java, e9.a)
        registry.registerEncoder(re::class.java, j8.a)
        registry.registerEncoder(qe::class.java, i8.a)
        registry.registerEncoder(ff::class.java, c9.a)
        registry.registerEncoder(n1_2::class.java, d3_2.a)
        registry.registerEncoder(m1_2::class.java, e3_2.a)
        registry.registerEncoder(gf::class.java, d9.a)
        registry.registerEncoder(pa::class.java, l4.a)
    }

    override fun onApplyInsets(view: View, insets: SettingsPage): SettingsPage {
        throw NullPointerException()
    }

    override fun release() {
        throw NullPointerException()
    }

    companion object {
        /**
         * Two separate instances, each built with the no-argument constructor.
         */
        val m2primary: ParcelCodec = ParcelCodec()
        val m2secondary: ParcelCodec = ParcelCodec()
        /**
         * Both start as null and hold whatever callers assign later. A null enabled value means no
         * choice has been made yet.
         */
        var appContext: Context? = null
        var enabled: Boolean? = null

        /**
         * Android returns styled-attribute values in the same order as the array passed to
         * obtainStyledAttributes, so position 0 is name, 1 is id and 2 is tag.
         */
        val namedIdTagAttrs: IntArray = intArrayOf(
            android.R.attr.name,
            android.R.attr.id,
            android.R.attr.tag
        )

        val nameTagAttrs: IntArray = intArrayOf(
            android.R.attr.name,
            android.R.attr.tag
        )

        /**
         * Mixes framework attributes with the app's own R.attr entries. A styled-attribute read
         * returns them by position in this order.
         */
        val recyclerViewAttrs: IntArray = intArrayOf(
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            R.attr.fastScrollEnabled,
            R.attr.fastScrollHorizontalThumbDrawable,
            R.attr.fastScrollHorizontalTrackDrawable,
            R.attr.fastScrollVerticalThumbDrawable,
            R.attr.fastScrollVerticalTrackDrawable,
            R.attr.layoutManager,
            R.attr.reverseLayout,
            R.attr.spanCount,
            R.attr.stackFromEnd
        )

        /**
         * A shared zero-length array that collectionToArray returns for empty collections instead
         * of allocating a new one each time.
         */
        val emptyArray: Array<Any?> = arrayOfNulls(0)

        /** Writes a size-prefixed field header and returns the position right after it. */
        @JvmStatic
        fun writeHeader(fieldId: Int, cw: Parcel): Int {
            // Setting the upper 16 bits to 0xffff marks a separate size word, unlike the
            // fixed-size writers. fieldId must fit in the low 16 bits, or the OR would overwrite
            // those bits.
            cw.writeInt(fieldId or 0x0ffff0000.toInt())
            // A placeholder size that finishSizedBlock later overwrites. The returned position is
            // just past it and must be passed back unchanged.
            cw.writeInt(0)
            return cw.dataPosition()
        }

        @JvmStatic
        fun writeStringField(cw: Parcel, fieldId: Int, value: String?) {
            // A null string writes nothing at all, not even a header, so the field is simply
            // absent from the parcel.
            if (value == null) return
            val sizePos = writeHeader(fieldId, cw)
            cw.writeString(value)
            finishSizedBlock(sizePos, cw)
        }

        @JvmStatic
        fun writeFloatField(cw: Parcel, fieldId: Int, value: Float) {
            // 0x40000 is 4 shifted into the upper half: a 4-byte payload follows with no separate
            // size word.
            cw.writeInt(fieldId or 0x40000)
            cw.writeFloat(value)
        }

        @JvmStatic
        fun writeBooleanField(cw: Parcel, fieldId: Int, value: Boolean) {
            // Booleans are stored as a full 4-byte int, 1 or 0, using the same header as
            // writeIntField.
            cw.writeInt(fieldId or 0x40000)
            cw.writeInt((if (value) 1 else 0))
        }

        @JvmStatic
        fun writeParcelableWithSize(
            outParcel: Parcel,
            value: Parcelable,
            flags: Int,
        ) {
            // Remembers where the length word goes so it can be rewritten once the item's real
            // byte count is known.
            val sizePos = outParcel.dataPosition()
            // Temporary non-zero value. It is replaced by the byte length, so readers can tell a
            // present item from the 0 written for nulls.
            outParcel.writeInt(1)
            val start = outParcel.dataPosition()
            value.writeToParcel(outParcel, flags)
            val end = outParcel.dataPosition()
            // For example, if the item starts at 20 and ends at 52, this seeks back to 16, writes
            // 32, and then returns to 52 so later writes continue after the item.
            outParcel.setDataPosition(sizePos)
            outParcel.writeInt(end - start)
            outParcel.setDataPosition(end)
        }

        @JvmStatic
        fun writeParcelableArray(
            parcel: Parcel,
            fieldId: Int,
            array: Array<Parcelable?>?,
            flags: Int,
        ) {
            // A null array omits the field entirely, while an empty array still writes a header
            // and a count of 0.
            if (array == null) return
            val headerPos = writeHeader(fieldId, parcel)
            val length = array.size
            // The element count precedes the items, and each item is either a 0 for null or a
            // length-prefixed body.
            parcel.writeInt(length)
            var i = 0
            while (i < length) {
                val item = array[i]
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    writeParcelableWithSize(parcel, item, flags)
                }
                i += 1
            }
            finishSizedBlock(headerPos, parcel)
        }

        @JvmStatic
        fun writeParcelableField(
            outParcel: Parcel,
            fieldId: Int,
            value: Parcelable?,
            flags: Int,
        ) {
            // Unlike the array writers, the value's own writeToParcel output goes straight after
            // the header, with no inner length word or null marker.
            if (value == null) return
            val headerPos = writeHeader(fieldId, outParcel)
            value.writeToParcel(outParcel, flags)
            finishSizedBlock(headerPos, outParcel)
        }

        @JvmStatic
        fun writeLongField(cw: Parcel, fieldId: Int, value: Long) {
            // 0x80000 is 8 in the upper half, matching the 8-byte long payload that follows.
            cw.writeInt(fieldId or 0x80000)
            cw.writeLong(value)
        }

        @JvmStatic
        fun writeParcelableList(parcel: Parcel, fieldId: Int, list: List<*>?) {
            // Uses the same layout as writeParcelableArray, but the write flags are always 0 here.
            if (list == null) return
            val headerPos = writeHeader(fieldId, parcel)
            val size = list.size
            parcel.writeInt(size)
            var i = 0
            while (i < size) {
                // Any element that is not a Parcelable throws ClassCastException, after the header
                // and count have already been written.
                val item = list[i] as Parcelable?
                if (item == null) {
                    parcel.writeInt(0)
                } else {
                    writeParcelableWithSize(parcel, item, 0)
                }
                i += 1
            }
            finishSizedBlock(headerPos, parcel)
        }

        /** Back-patches the size slot written by [writeHeader]. */
        @JvmStatic
        fun finishSizedBlock(sizePos: Int, cw: Parcel) {
            // sizePos points just past the placeholder, so the slot sits 4 bytes earlier. For
            // example, with the id at 100, the slot at 104 and sizePos 108, a payload ending at
            // 140 stores 32 at 104.
            val end = cw.dataPosition()
            cw.setDataPosition(sizePos - 4)
            cw.writeInt(end - sizePos)
            // Restores the write position to the end so the next field is appended rather than
            // written over this payload.
            cw.setDataPosition(end)
        }

        @JvmStatic
        fun firstEntryAsMap(it: Map<*, *>): Map<*, *> {
            // next() throws NoSuchElementException on an empty map. Only the first entry in the
            // map's iteration order is kept, in an immutable single-entry map.
            val entryIt = it.entries.iterator()
            val entry = entryIt.next()
            return Collections.singletonMap(entry.key, entry.value)
        }

        @JvmStatic
        fun isBlankChar(value: Char): Boolean {
            // isSpaceChar also catches Unicode space separators such as the non-breaking space,
            // which isWhitespace rejects.
            return (Character.isWhitespace(value)
                    || Character.isSpaceChar(value))
        }

        @JvmStatic
        fun checkRadix(radix: Int) {
            // The lower bound 2 is checked directly, and the upper bound comes from the range's c
            // value. A second range is built only for the error message.
            val radixRange = u3.c(2, 36)
            if (2 <= radix && radix <= radixRange.c) {
                return
            }

            throw IllegalArgumentException(
                "radix $radix was not in valid range " + u3.c(2, 36)
            )
        }

        @JvmStatic
        fun appendSimpleNameAndHash(value: k_2?, builder: StringBuilder) {
            // A null value writes the literal text null, with no brace or hash after it.
            if (value == null) {
                builder.append("null")
                return
            }

            var name = value.javaClass.simpleName
            // Anonymous classes have an empty simple name, so the code falls back to the binary
            // name after its last dot. For example, a.b.Outer$1 becomes Outer$1.
            if (name.length <= 0) {
                name = value.javaClass.name
                val separator = name.lastIndexOf('.')
                if (separator > 0) {
                    name = name.substring(separator + 1)
                }
            }
            builder.append(name)
            builder.append('{')
            // The identity hash is used, so the output does not depend on any overridden hashCode.
            // The opening brace is left unclosed here.
            builder.append(Integer.toHexString(System.identityHashCode(value)))
        }

        @JvmStatic
        fun checkAppPermission(context: Context, permission: String): Int {
            // Checks the runtime permission for this process first. A denial there returns
            // PERMISSION_DENIED without consulting app ops.
            val pid = Process.myPid()
            val uid = Process.myUid()
            var packageName = context.packageName
            if (context.checkPermission(permission, pid, uid) ==
                PackageManager.PERMISSION_DENIED
            ) {
                return PackageManager.PERMISSION_DENIED
            }

            // When Callbacks.d gives no op for the permission, the runtime grant alone decides the
            // result.
            val op = Callbacks.d(permission)
                ?: return PackageManager.PERMISSION_GRANTED

            // If the context has no package name, the first package registered for this uid is
            // used instead. No packages at all counts as denied.
            if (packageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.size <= 0) {
                    return PackageManager.PERMISSION_DENIED
                }
                packageName = packages[0]
            }

            val callerUid = Process.myUid()
            val installable = if (callerUid == uid &&
                b_2.a(context.packageName, packageName)
            ) {
                // Before API 29 a single app-op check via Callbacks.c is made. From 29 on, the
                // ModelItemHolder calls are used instead.
                if (Build.VERSION.SDK_INT < 29) {
                    Callbacks.c(
                        Callbacks.a(context, AppOpsManager::class.java),
                        op,
                        packageName,
                    )
                } else {
                    // An ALLOWED result from the calling-uid check is replaced by a second check
                    // against this process's uid. Any other mode stands, so an allowed outcome
                    // needs both checks to allow it.
                    val appOpsManager = ModelItemHolder.c(context)
                    val callingUid = Binder.getCallingUid()
                    ModelItemHolder.a(
                        appOpsManager,
                        op,
                        callingUid,
                        packageName,
                    ).takeIf { it != AppOpsManager.MODE_ALLOWED }
                        ?: ModelItemHolder.a(
                            appOpsManager,
                            op,
                            uid,
                            ModelItemHolder.b(context),
                        )
                }
            } else {
                // Taken when the uid test or the b_2.a comparison of the two package names fails.
                // This uses the same single check as the pre-29 path.
                Callbacks.c(
                    Callbacks.a(context, AppOpsManager::class.java),
                    op,
                    packageName,
                )
            }

            // -2: permission granted but the app op is denied
            return if (installable == AppOpsManager.MODE_ALLOWED) {
                // Only MODE_ALLOWED counts as granted. Every other mode, such as ignored or
                // errored, falls through to -2.
                PackageManager.PERMISSION_GRANTED
            } else {
                -2
            }
        }

        @JvmStatic
        fun charsEqual(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            // Identical chars match even when ignoreCase is false.
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }

            // Comparing the lowercase forms of the uppercased chars as well covers letters whose
            // case mapping does not round-trip. For example, 'a' and 'A' both uppercase to 'A' and
            // match on the first test.
            val firstUpper = Character.toUpperCase(first)
            val secondUpper = Character.toUpperCase(second)
            return firstUpper == secondUpper ||
                Character.toLowerCase(firstUpper) ==
                Character.toLowerCase(secondUpper)
        }

        /** Parses a decimal long, accumulating negatively to cover the full range. */
        @JvmStatic
        private fun parseLongProperty(value: String): Long? {
            // Always passes for radix 10.
            checkRadix(10)
            // An empty string, a lone sign, a leading char below '0' other than '+' or '-', or any
            // non-digit all give null rather than an exception.
            if (value.isEmpty()) {
                return null
            }

            var index = 0
            var isNegative = false
            val first = value[0]
            val limit: Long
            // Only '+' and '-' pass here. Their limit is negative because the digits are
            // accumulated as a negative number.
            if (first.compareTo('0') < 0) {
                if (value.length == 1) {
                    return null
                }
                index = 1
                limit = when (first) {
                    '-' -> {
                        isNegative = true
                        // The negative side can reach Long.MIN_VALUE, whose magnitude has no
                        // positive long counterpart. That is why the value is built below zero and
                        // only negated at the end for non-negative input.
                        Long.MIN_VALUE
                    }
                    '+' -> -Long.MAX_VALUE
                    else -> return null
                }
            } else {
                limit = -Long.MAX_VALUE
            }

            var result = 0L
            // Once result drops below this threshold, a further digit is allowed only while result
            // stays at or above limit/10. Otherwise, multiplying by 10 would pass the limit.
            val quotient = -256204778801521550L
            while (index < value.length) {
                val digit = Character.digit(value[index], 10)
                if (digit < 0) {
                    return null
                }
                if (result < quotient) {
                    if (quotient == -256204778801521550L) {
                        val limitQuotient = limit / 10
                        if (result < limitQuotient) {
                            return null
                        }
                    } else {
                        return null
                    }
                }
                val multiplied = result * 10
                val digitLong = digit.toLong()
                // Checks before subtracting, so result never overflows. For "9223372036854775808"
                // without a sign, the last step fails here because the limit is -Long.MAX_VALUE.
                if (multiplied < limit + digitLong) {
                    return null
                }
                result = multiplied - digitLong
                index += 1
            }

            // For example, "42" builds 0, -4, -42 and returns 42. "-42" returns -42 as built.
            return if (isNegative) result else -result
        }

        @JvmStatic
        fun writeIntField(cw: Parcel, fieldId: Int, value: Int) {
            // Same one-word layout as writeFloatField: the 4-byte length sits in the upper half of
            // the id word.
            cw.writeInt(fieldId or 0x40000)
            cw.writeInt(value)
        }

        @JvmStatic
        fun createObjectArray(capacity: Int): Array<Any?> {
            // Zero is allowed and gives an empty array. Each slot starts as null.
            if (capacity < 0) {
                throw IllegalArgumentException(
                    "capacity must be non-negative."
                )
            }
            return arrayOfNulls(capacity)
        }

        @JvmStatic
        fun growCapacity(capacity: Int): Int {
            // Turns an expected element count into a hash-table capacity. For example, 12 becomes
            // 12/0.75+1 = 17, so 12 entries fit without a resize at load factor 0.75.
            if (capacity < 0) {
                return capacity
            }
            // Very small counts just get one extra slot. Negative counts come back unchanged.
            if (capacity < 3) {
                return capacity + 1
            }
            if (capacity < 1073741824) {
                return (capacity.toFloat() / 0.75f + 1f).toInt()
            }
            // Counts of 2^30 and above get the largest int, since dividing by 0.75 would pass the
            // int range.
            return Int.MAX_VALUE
        }

        @JvmStatic
        fun clearRange(objects: Array<Any?>, startInclusive: Int, endExclusive: Int) {
            // End is exclusive. Indexes outside the array throw ArrayIndexOutOfBoundsException,
            // which can happen after earlier slots have already been cleared.
            var index = startInclusive
            while (index < endExclusive) {
                objects[index] = null
                index += 1
            }
        }

        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            // With no prior cause, a failure from close propagates to the caller. With a cause,
            // the close failure is caught and handed to p_2.a together with that cause instead of
            // being thrown.
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        p_2.a(cause, closeException)
                    }
                }
            }
        }

        @JvmStatic
        fun toResultValue(state: Any?): Any? {
            // Only i_2 values are changed, by passing their a field to p_2.j. Every other value,
            // including null, is returned as is.
            return if (state is i_2) p_2.j(state.a) else state
        }

        @JvmStatic
        fun handleCoroutineException(context: j3.Callbacks, exception: Throwable) {
            // The lookup sits inside the try as well, so a failure in get is handled the same way
            // as a failure in the handler itself.
            try {
                val handler = context.get(m_2.a_2.b)
                if (handler != null) {
                    handler.handleException(context, exception)
                    return
                }
            } catch (throwable: Throwable) {
                // If the handler rethrew the same exception, it is reported once. Otherwise a
                // wrapper carries the handler's failure as its cause, and p_2.a is given the
                // original exception together with that wrapper.
                val reported = if (exception === throwable) {
                    exception
                } else {
                    val suppressed = RuntimeException(
                        "Exception while trying to handle coroutine exception",
                        throwable,
                    )
                    p_2.a(suppressed, exception)
                    suppressed
                }
                n_2.a(context, reported)
                return
            }

            // Reached only when the context has no handler for the m_2.a_2.b key.
            n_2.a(context, exception)
        }

        @JvmStatic
        fun collectionToTypedArray(
            collection: Collection<*>,
            typedArray: Array<Any?>,
        ): Array<Any?> {
            // An empty collection returns the caller's array itself, with slot 0 set to null when
            // it has room.
            val size = collection.size
            if (size == 0) {
                if (typedArray.size > 0) {
                    typedArray[0] = null
                }
                return typedArray
            }

            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                if (typedArray.size > 0) {
                    typedArray[0] = null
                }
                return typedArray
            }

            // The caller's array is reused when it is large enough. Otherwise a new array of the
            // same component type and the reported size is created by reflection.
            var result: Array<Any?>
            if (size <= typedArray.size) {
                result = typedArray
            } else {
                @Suppress("UNCHECKED_CAST")
                result = java.lang.reflect.Array.newInstance(
                    typedArray.javaClass.componentType,
                    size,
                ) as Array<Any?>
            }

            // The loop does not trust the reported size: it keeps calling hasNext, so a collection
            // that yields more or fewer elements than it reported still copies correctly.
            var index = 0
            while (true) {
                val nextIndex = index + 1
                result[index] = iterator.next()
                if (nextIndex >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    // Grows by about half. For example, nextIndex 4 gives (13 ushr 1) = 6. When
                    // the sum overflows, the new length is capped at 2147483645, and an
                    // OutOfMemoryError is thrown once even that is reached.
                    var newLength = (nextIndex * 3 + 1) ushr 1
                    if (newLength <= nextIndex) {
                        newLength = 2147483645
                        if (nextIndex >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newLength)
                } else if (!iterator.hasNext()) {
                    // If fewer elements arrived than fit, the caller's own array gets a null right
                    // after the last element. An array allocated here is trimmed to the exact
                    // count instead.
                    if (result === typedArray) {
                        typedArray[nextIndex] = null
                        return typedArray
                    }
                    return Arrays.copyOf(result, nextIndex)
                }
                index = nextIndex
            }
        }

        @JvmStatic
        fun collectionToArray(collection: Collection<*>): Array<Any?> {
            // Empty input returns the shared emptyArray, so callers get the same instance every
            // time.
            val size = collection.size
            if (size == 0) return emptyArray

            val iterator = collection.iterator()
            if (!iterator.hasNext()) {
                return emptyArray
            }

            // Starts at the reported size. The growth and trimming below follow the same rules as
            // collectionToTypedArray, except that a short result is always trimmed by copying.
            var result = arrayOfNulls<Any>(size)
            var index = 0
            while (true) {
                val nextIndex = index + 1
                result[index] = iterator.next()
                if (nextIndex >= result.size) {
                    if (!iterator.hasNext()) {
                        return result
                    }
                    var newLength = (nextIndex * 3 + 1) ushr 1
                    if (newLength <= nextIndex) {
                        newLength = 2147483645
                        if (nextIndex >= 2147483645) {
                            throw OutOfMemoryError()
                        }
                    }
                    result = Arrays.copyOf(result, newLength)
                } else if (!iterator.hasNext()) {
                    return Arrays.copyOf(result, nextIndex)
                }
                index = nextIndex
            }
        }

        @JvmStatic
        fun readIntProperty(name: String, default: Int, min: Int = 1, max: Int = Int.MAX_VALUE): Int {
            // The int bounds are widened to long, and since the result must lie between min and
            // max, toInt cannot lose bits. With the defaults, a value below 1 is rejected.
            return readLongProperty(default.toLong(), min.toLong(), name, max.toLong()).toInt()
        }

        @JvmStatic
        fun readLongProperty(default: Long, min: Long, name: String, max: Long): Long {
            // A SecurityManager refusal is treated like an unset property, so the default is used.
            val raw = try {
                System.getProperty(name)
            } catch (e: SecurityException) {
                null
            }

            // The default is returned without a range check, so it may lie outside min..max.
            if (raw == null) return default

            // A value that is set but not a plain decimal long, such as "12a", " 5" or "+", fails
            // hard instead of falling back to the default.
            val parsed = parseLongProperty(raw) ?: throw IllegalStateException(
                "System property '$name' has unrecognized value '$raw'"
            )
            // For example, with min 1, the value "0" parses but then throws here with the allowed
            // range in the message.
            if (parsed !in min..max) {
                throw IllegalStateException(
                    "System property '$name' should be in range $min..$max, but is '$parsed'"
                )
            }
            return parsed
        }
    }
}
