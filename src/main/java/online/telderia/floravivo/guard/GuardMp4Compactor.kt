/*
 * Validates a small MP4 that holds a single H.264 video track, and rebuilds it in memory without
 * its top-level free boxes. read splits the file into top-level boxes and checks their order,
 * count and sizes. It then loads moov into a buffer and hands it to relocate. relocate walks a
 * fixed box tree, checks that the chunk and sample tables cover mdat contiguously, and lowers each
 * chunk offset by the bytes of free boxes removed before mdat. read then joins the remaining
 * boxes, using the edited moov. Every failed check throws Invalid through a shared Inspection, and
 * read turns it into one Refusal callback.
 */
package online.telderia.floravivo.guard

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/** Compacts one bounded Guard MP4 by dropping top-level free boxes and relocating stco/co64 offsets. */
object GuardMp4Compactor {
	/**
	 * Upper bound on the input length; a file that is empty or longer than this is refused at the
	 * RAW_BOUND stage.
	 */
	const val RAW_MAX_BYTES = 1048576L

	/**
	 * Largest moov box, header included, that is loaded into memory for relocation.
	 */
	private const val MOVIE_MAX_BYTES = 65536
	/**
	 * File reads are split into pieces of at most this many bytes, so checkpoint runs between
	 * them.
	 */
	private const val CHUNK_BYTES = 16 * 1024

	/**
	 * Type and total size of one top-level box, passed to summarize in file order before the
	 * layout is checked.
	 */
	data class Summary(
		val type: String,
		val bytes: Long,
	)

	/**
	 * Values from a colr box that passed every check; fullRange is true only when the flags byte
	 * is exactly 0x80.
	 */
	data class ColorInfo(
		val fourCC: String,
		val primaries: Int,
		val transfer: Int,
		val matrix: Int,
		val fullRange: Boolean,
	)

	/**
	 * Each Refusal carries the stage that was current when Inspection.require saw false.
	 */
	enum class Stage {
		RAW_BOUND,
		BOX_HEADER,
		BOX_SIZE,
		BOX_TYPE,
		TOP_LAYOUT,
		CARDINALITY,
		MOVIE_BOUND,
		OUTPUT_BOUND,
		UNKNOWN_CHILD,
		FULL_BOX,
		TABLE_LAYOUT,
		VIDEO_HANDLER,
		DATA_REFERENCE,
		SAMPLE_DESCRIPTION,
		SAMPLE_SIZES,
		CHUNK_MAPPING,
		CHUNK_EXTENT,
		SAMPLE_EXTENT,
		COMPLETE_EXTENT,
		OFFSET_RELOCATION,
		COLOR_LAYOUT,
		COLOR_CODES,
		FILE_CHANGED,
		IO,
	}

	/**
	 * type, bytes and path describe the box under inspection when a check failed; they are null
	 * for I/O failures and for checks made with no box set.
	 */
	data class Refusal(
		val stage: Stage,
		val type: String?,
		val bytes: Long?,
		val path: String?,
	)

	/**
	 * Returns the file without its free boxes, or null after reporting a refusal.
	 * Size budgets are checked before the buffers are allocated.
	 */
	fun read(
		file: File,
		checkpoint: () -> Unit,
		summarize: (List<Summary>) -> Unit = {},
		refused: (Refusal) -> Unit = {},
		color: (ColorInfo) -> Unit = {},
	): ByteArray? {
		// Holds the moov copy whose chunk offsets are rewritten.
		var movie: ByteArray? = null
		var output: ByteArray? = null
		// Only a successfully returned output is kept; every other path wipes both buffers.
		var returned = false
		var inspection = Inspection()
		try {
			checkpoint()
			RandomAccessFile(file, "r").use {
				val length = it.length()
				// Inspection still holds its initial RAW_BOUND stage here, so an empty or
				// oversized file is refused under that stage.
				inspection.require(length in 1..RAW_MAX_BYTES)
				val top = ArrayList<Box>()
				var position = 0L
				while (position < length) {
					checkpoint()
					inspection.at(Stage.BOX_HEADER)
					// At most 32 top-level boxes are read, and each one needs room for an 8-byte
					// header.
					inspection.require(top.size < 32 && length - position >= 8)
					it.seek(position)
					// The 32-bit size is read unsigned; a size of 0 fails the check below because
					// it is smaller than the header.
					var bytes = it.readInt().toLong() and 0xffff_ffffL
					val type = type(it.readInt(), inspection)
					inspection.at(Stage.BOX_SIZE, Box(type, position, bytes, 8))
					// A size of 1 means a 64-bit size follows the type, which makes the header 16
					// bytes; a negative or too-small value still fails the next check.
					val header = if (bytes == 1L) {
						inspection.require(length - position >= 16)
						bytes = it.readLong()
						16
					} else 8
					inspection.at(Stage.BOX_SIZE, Box(type, position, bytes, header))
					inspection.require(bytes >= header && bytes <= length - position)
					top += Box(type, position, bytes, header)
					position += bytes
				}
				summarize(top.map { Summary(it.type, it.bytes) })
				checkpoint()

				// top is never empty here, because length is at least 1 and the loop therefore
				// read at least one box.
				inspection.at(Stage.TOP_LAYOUT, top.first())
				inspection.require(top.first().type == "ftyp")
				for (child in top) {
					inspection.at(Stage.TOP_LAYOUT, child)
					inspection.require(child.type in setOf("ftyp", "moov", "mdat", "free"))
				}
				val ftyp = top.singleTop(inspection, "ftyp")
				val moov = top.singleTop(inspection, "moov")
				val mdat = top.singleTop(inspection, "mdat")
				inspection.at(Stage.BOX_SIZE, ftyp)
				inspection.require(ftyp.bytes >= ftyp.header + 8)
				inspection.at(Stage.BOX_SIZE, mdat)
				// mdat must hold at least one byte of media data.
				inspection.require(mdat.bytes > mdat.header)
				inspection.at(Stage.MOVIE_BOUND, moov)
				inspection.require(moov.bytes <= MOVIE_MAX_BYTES)

				// The output size is the sum of all non-free boxes; the 512 KiB cap makes every
				// later toInt conversion exact.
				val outputLength = top.filterNot { child -> child.type == "free" }
					.sumOf { child -> child.bytes }
				inspection.at(Stage.OUTPUT_BOUND)
				inspection.require(outputLength in 1..524288L)
				// Only free boxes ending at or before mdat shift mdat in the output. For example,
				// with ftyp of 32, free of 16 and moov of 1000, mdat's payload is at 1056 in the
				// file and at 1040 in the output, so delta is 16. Free boxes after mdat change no
				// offset.
				val removedFree = top
					.filter { child -> child.type == "free" && child.end <= mdat.start }
					.sumOf { child -> child.bytes }
				movie = ByteArray(moov.bytes.toInt())
				it.seek(moov.start)
				movie.readChunks(it, 0, movie.size, checkpoint)
				// relocate edits movie in place, so it must run before the copy loop, which writes
				// movie instead of rereading moov from the file.
				relocate(movie, moov.header, mdat, removedFree, checkpoint, inspection, color)
				checkpoint()

				output = ByteArray(outputLength.toInt())
				var destination = 0
				for (child in top) {
					checkpoint()
					if (child.type == "free") continue
					if (child.type == "moov") {
						movie.copyInto(output, destination)
					} else {
						it.seek(child.start)
						output.readChunks(it, destination, child.bytes.toInt(), checkpoint)
					}
					destination += child.bytes.toInt()
				}
				checkpoint()
				inspection.at(Stage.FILE_CHANGED)
				// Checks that the copy filled the whole buffer and that the file length did not
				// change while it was being read.
				inspection.require(destination == output.size && it.length() == length)
			}
			checkpoint()
			returned = true
			return output
		} catch (e: IOException) {
			refused(Refusal(Stage.IO, null, null, null))
			return null
		} catch (invalid: Invalid) {
			refused(invalid.refusal)
			return null
		} finally {
			movie?.fill(0)
			if (!returned) output?.fill(0)
		}
	}

	/**
	 * Carries a refusal out of the nested parsing; read catches it and passes its refusal to
	 * refused.
	 */
	private class Invalid(val refusal: Refusal) : IllegalArgumentException()

	/**
	 * Records what is being checked: call at before a group of require calls, so that a failure
	 * reports the right stage and box.
	 */
	private class Inspection {
		var stage = Stage.RAW_BOUND
		var box: Box? = null

		fun at(stage: Stage, box: Box? = null) {
			this.stage = stage
			this.box = box
		}

		fun require(ok: Boolean) {
			if (!ok) throw Invalid(Refusal(stage, box?.type, box?.bytes, box?.path))
		}
	}

	/**
	 * A located box. In relocate, start is an index into the moov buffer rather than a file
	 * offset. path joins ancestor types with slashes, such as moov/trak/mdia.
	 */
	private data class Box(
		val type: String,
		val start: Long,
		val bytes: Long,
		val header: Int,
		val path: String = type,
	) {
		val payload: Long get() = start + header
		val end: Long get() = start + bytes
	}

	/**
	 * Requires exactly one top-level box of the type and returns it; on failure, the first match,
	 * if there is one, is reported.
	 */
	private fun List<Box>.singleTop(inspection: Inspection, type: String): Box {
		val children = filter { it.type == type }
		inspection.at(Stage.CARDINALITY, children.firstOrNull())
		inspection.require(children.size == 1)
		return children.single()
	}

	/**
	 * Fills this array from the current file position; readFully throws an IOException at end of
	 * file, which read reports under the IO stage.
	 */
	private fun ByteArray.readChunks(
		input: RandomAccessFile,
		offset: Int,
		length: Int,
		checkpoint: () -> Unit,
	) {
		var copied = 0
		while (copied < length) {
			checkpoint()
			val chunk = minOf(CHUNK_BYTES, length - copied)
			input.readFully(this, offset + copied, chunk)
			copied += chunk
		}
		checkpoint()
	}

	/**
	 * Turns a big-endian 32-bit value into a four-character type, refusing at BOX_TYPE when any
	 * byte lies outside 0x20..0x7e.
	 */
	private fun type(value: Int, inspection: Inspection): String {
		val bytes = (3 downTo 0).map { (value ushr (it * 8)) and 0xff }
		for (byte in bytes) {
			if (byte !in 0x20..0x7e) {
				inspection.at(Stage.BOX_TYPE)
				inspection.require(false)
			}
		}
		return bytes.map { it.toChar() }.joinToString("")
	}

	/**
	 * Checks that moov describes one video track whose tables exactly cover mdat, then subtracts
	 * delta from every chunk offset in b.
	 */
	private fun relocate(
		b: ByteArray,
		header: Int,
		mdat: Box,
		delta: Long,
		checkpoint: () -> Unit,
		inspection: Inspection,
		color: (ColorInfo) -> Unit,
	) {
		// Shared by every children call, so the 512-box cap applies to the whole moov tree rather
		// than to each parent.
		val counter = intArrayOf(0)
		fun children(start: Int, end: Int, allowed: Set<String>, parentPath: String) =
			children(checkpoint, inspection, counter, b, start, end, allowed, parentPath)
		fun single(children: List<Box>, type: String, optional: Boolean = false) =
			single(inspection, children, type, optional)

		val moov = children(header, b.size, setOf("mvhd", "trak"), "moov")
		single(moov, "mvhd")
		val trak = single(moov, "trak")!!
		val trakChildren = children(trak.payload.toInt(), trak.end.toInt(), setOf("tkhd", "mdia", "edts"), trak.path)
		single(trakChildren, "tkhd")
		single(trakChildren, "edts", optional = true)?.let { edts ->
			val children = children(edts.payload.toInt(), edts.end.toInt(), setOf("elst"), edts.path)
			single(children, "elst")
		}
		val media = single(trakChildren, "mdia")!!
		val mediaChildren = children(media.payload.toInt(), media.end.toInt(), setOf("mdhd", "hdlr", "minf"), media.path)
		single(mediaChildren, "mdhd")
		val handler = single(mediaChildren, "hdlr")!!
		// hdlr needs a version-and-flags word of zero and 24 payload bytes; the handler type is 8
		// bytes in, after that word and one more 4-byte field.
		val handlerPayload = handler.fullPayload(inspection, b, 24)
		inspection.at(Stage.VIDEO_HANDLER, handler)
		inspection.require(type(b.u32(handlerPayload + 8, inspection).toInt(), inspection) == "vide")

		val minf = single(mediaChildren, "minf")!!
		val minfChildren = children(minf.payload.toInt(), minf.end.toInt(), setOf("vmhd", "dinf", "stbl"), minf.path)
		single(minfChildren, "vmhd")
		val dinf = single(minfChildren, "dinf")!!
		val dinfChildren = children(dinf.payload.toInt(), dinf.end.toInt(), setOf("dref"), dinf.path)
		val dref = single(dinfChildren, "dref")!!
		val drefPayload = dref.fullPayload(inspection, b, 8)
		inspection.at(Stage.DATA_REFERENCE, dref)
		// dref must list exactly one entry, a url box whose 4-byte payload is version 0 with flags
		// 1.
		inspection.require(b.u32(drefPayload + 4, inspection) == 1L)
		val entries = children(drefPayload + 8, dref.end.toInt(), setOf("url "), dref.path)
		val url = single(entries, "url ")!!
		inspection.at(Stage.DATA_REFERENCE, url)
		inspection.require(url.bytes - url.header == 4L && b.u32(url.payload.toInt(), inspection) == 1L)

		val stbl = single(minfChildren, "stbl")!!
		val stblChildren = children(
			stbl.payload.toInt(),
			stbl.end.toInt(),
			setOf("stsd", "stts", "stsc", "stsz", "stco", "co64", "stss", "ctts"),
			stbl.path,
		)
		single(stblChildren, "stts")
		single(stblChildren, "stss", optional = true)
		single(stblChildren, "ctts", optional = true)
		val stsd = single(stblChildren, "stsd")!!
		val stsdPayload = stsd.fullPayload(inspection, b, 8)
		inspection.at(Stage.SAMPLE_DESCRIPTION, stsd)
		inspection.require(b.u32(stsdPayload + 4, inspection) == 1L)
		val stsdEntries = children(stsdPayload + 8, stsd.end.toInt(), setOf("avc1"), stsd.path)
		val avc1 = single(stsdEntries, "avc1")!!
		inspection.at(Stage.SAMPLE_DESCRIPTION, avc1)
		// The first 78 payload bytes of avc1 are fixed sample-entry fields, so its child boxes
		// start after them.
		inspection.require(avc1.bytes - avc1.header >= 78)
		val avc1Children = children(
			avc1.payload.toInt() + 78,
			avc1.end.toInt(),
			setOf("avcC", "btrt", "pasp", "colr"),
			avc1.path,
		)
		single(avc1Children, "avcC")
		single(avc1Children, "btrt", optional = true)
		single(avc1Children, "pasp", optional = true)
		single(avc1Children, "colr", optional = true)?.let { box ->
			inspection.at(Stage.COLOR_LAYOUT, box)
			// The box is an 8-byte header plus 11 payload bytes: a 4-byte colour type, three
			// 16-bit codes and one flags byte.
			inspection.require(box.header == 8 && box.bytes == 19L)
			val payload = box.payload.toInt()
			inspection.require(b.u32(payload, inspection) == 0x6e636c78uL.toLong())
			val primaries = b.u16(payload + 4)
			val transfer = b.u16(payload + 6)
			val matrix = b.u16(payload + 8)
			// Only the top bit of the flags byte may be set, and it gives fullRange.
			val flags = b[payload + 10].toInt() and 0xff
			inspection.require((flags and 0x7f) == 0)
			inspection.at(Stage.COLOR_CODES, box)
			inspection.require(primaries in setOf(1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 22))
			inspection.require(transfer in setOf(1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18))
			inspection.require(matrix in setOf(0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14))
			checkpoint()
			// color is called only when a colr box exists and all its codes passed.
			color(ColorInfo("nclx", primaries, transfer, matrix, flags == 0x80))
		}

		val stsz = single(stblChildren, "stsz")!!
		val stszPayload = stsz.fullPayload(inspection, b, 12)
		inspection.at(Stage.SAMPLE_SIZES, stsz)
		val sampleUniform = b.u32(stszPayload + 4, inspection)
		val samples = b.u32(stszPayload + 8, inspection)
		// When the uniform size is zero, a 4-byte size follows for each sample; otherwise the box
		// ends after the count. For example, 3 samples with no uniform size need a 24-byte
		// payload.
		inspection.require(
			samples in 1..1024 &&
				stsz.end - stszPayload == 12 + if (sampleUniform == 0L) 4 * samples else 0L,
		)
		val sampleSizes = List(samples.toInt()) { index ->
			if (sampleUniform > 0) sampleUniform else b.u32(stszPayload + 12 + index * 4, inspection)
		}
		inspection.require(sampleSizes.all { it in 1..524288L })

		// Exactly one of stco and co64 is allowed; their offsets are 4 or 8 bytes wide,
		// big-endian.
		val chunk = single(stblChildren, "stco", optional = true) ?: single(stblChildren, "co64")!!
		inspection.at(Stage.CARDINALITY, chunk)
		val chunkCount = stblChildren.count { it.type == "stco" || it.type == "co64" }
		inspection.require(chunkCount == 1)
		val bytesPerOffset = if (chunk.type == "stco") 4 else 8
		val positions = b.table(chunk, inspection, bytesPerOffset)
		val offsets = positions.map { position ->
			if (bytesPerOffset == 4) b.u32(position, inspection) else b.u64(position, inspection)
		}
		val stsc = single(stblChildren, "stsc")!!
		// Each stsc entry holds a first chunk, samples per chunk and a description index; the
		// index must be 1, matching the single stsd entry.
		val mapping = b.table(stsc, inspection, 12).map { position ->
			listOf(b.u32(position, inspection), b.u32(position + 4, inspection), b.u32(position + 8, inspection))
		}
		inspection.at(Stage.CHUNK_MAPPING, stsc)
		// First chunks must start at 1 and strictly increase, so the walk below moves mapIndex
		// forward by at most one entry per chunk.
		inspection.require(
			mapping.first()[0] == 1L &&
				mapping.mapIndexed { index, entry ->
					entry[0] in 1..offsets.size.toLong() &&
						entry[1] in 1..samples &&
						entry[2] == 1L &&
						(index == 0 || entry[0] > mapping[index - 1][0])
				}.all { it },
		)

		// cursor is an absolute file offset; chunks must follow one another without gaps, starting
		// at mdat's payload.
		var cursor = mdat.payload
		var sample = 0
		var mapIndex = 0
		for (chunkIndex in offsets.indices) {
			checkpoint()
			val chunkNumber = chunkIndex + 1L
			// An entry applies from its first chunk until the next entry's first chunk. For
			// example, entries (1,2) and (3,1) give chunks 1 and 2 two samples each, and every
			// later chunk one sample.
			if (mapIndex + 1 < mapping.size && mapping[mapIndex + 1][0] == chunkNumber) mapIndex++
			val offset = offsets[chunkIndex]
			inspection.at(Stage.CHUNK_EXTENT, chunk)
			// offset == cursor ensures the chunk starts exactly where the previous chunk's samples
			// ended.
			inspection.require(offset == cursor && offset < mdat.end && offset >= mdat.payload)
			val count = mapping[mapIndex][1].toInt()
			repeat(count) {
				checkpoint()
				inspection.at(Stage.SAMPLE_EXTENT, stsz)
				inspection.require(sample < sampleSizes.size && sampleSizes[sample] <= mdat.end - cursor)
				cursor += sampleSizes[sample]
				sample++
			}
		}
		inspection.at(Stage.COMPLETE_EXTENT, stsz)
		// Every sample must be used, and the last one must end at mdat.end, so mdat holds no bytes
		// outside the described samples.
		inspection.require(sample == sampleSizes.size && cursor == mdat.end)

		for ((index, position) in positions.withIndex()) {
			checkpoint()
			val relocated = offsets[index] - delta
			inspection.at(Stage.OFFSET_RELOCATION, chunk)
			// stco values must still fit in 32 bits, and the lower bound keeps each offset past an
			// mdat header.
			inspection.require(relocated >= mdat.header && (bytesPerOffset == 8 || relocated <= UInt.MAX_VALUE.toLong()))
			for (byte in 0 until bytesPerOffset) {
				// Writes the new offset big-endian into the slot it was read from.
				b[position + byte] = (relocated ushr ((bytesPerOffset - byte - 1) * 8)).toByte()
			}
		}
		checkpoint()
	}

	/**
	 * Splits b[start, end) into consecutive boxes whose types must be in allowed, naming each one
	 * parentPath/type.
	 */
	private fun children(
		checkpoint: () -> Unit,
		inspection: Inspection,
		counter: IntArray,
		b: ByteArray,
		start: Int,
		end: Int,
		allowed: Set<String>,
		parentPath: String,
	): List<Box> {
		val result = ArrayList<Box>()
		var position = start
		while (position < end) {
			checkpoint()
			inspection.at(Stage.BOX_HEADER)
			counter[0]++
			inspection.require(
				counter[0] <= 512 &&
					end - position >= 8,
			)
			var bytes = b.u32(position, inspection)
			val type = type(b.u32(position + 4, inspection).toInt(), inspection)
			inspection.at(Stage.BOX_SIZE, Box(type, position.toLong(), bytes, 8, "$parentPath/$type"))
			// Uses the same 32- or 64-bit size rule as the top level; u64 refuses a high word
			// above Int.MAX_VALUE.
			val header = if (bytes == 1L) {
				inspection.require(end - position >= 16)
				bytes = b.u64(position + 8, inspection)
				16
			} else {
				8
			}
			val box = Box(type, position.toLong(), bytes, header, "$parentPath/$type")
			inspection.at(Stage.BOX_SIZE, box)
			inspection.require(bytes >= header && bytes <= end - position)
			inspection.at(Stage.UNKNOWN_CHILD, box)
			inspection.require(type in allowed)
			result += box
			position += bytes.toInt()
		}
		// A range that ends in leftover bytes is refused, under the last stage set in the loop.
		inspection.require(position == end)
		return result
	}

	/**
	 * Requires exactly one child of the type, or none when optional; returns null only for a
	 * missing optional box.
	 */
	private fun single(
		inspection: Inspection,
		children: List<Box>,
		type: String,
		optional: Boolean = false,
	): Box? {
		val matches = children.filter { it.type == type }
		inspection.at(Stage.CARDINALITY, matches.firstOrNull())
		inspection.require(matches.size == if (optional && matches.isEmpty()) 0 else 1)
		return matches.firstOrNull()
	}

	/**
	 * Returns the payload start after checking that the payload has at least after bytes and that
	 * its version-and-flags word is zero.
	 */
	private fun Box.fullPayload(inspection: Inspection, b: ByteArray, after: Int): Int {
		inspection.at(Stage.FULL_BOX, this)
		val payload = payload.toInt()
		inspection.require(bytes - header >= after && b.u32(payload, inspection) == 0L)
		return payload
	}

	/**
	 * Reads a full box with an entry count and 1..1024 fixed-width entries, and returns the index
	 * of each entry; the box must end right after the last entry.
	 */
	private fun ByteArray.table(box: Box, inspection: Inspection, width: Int): List<Int> {
		val payload = box.fullPayload(inspection, this, 8)
		inspection.at(Stage.TABLE_LAYOUT, box)
		val entries = u32(payload + 4, inspection)
		// For example, an stco with 3 entries of width 4 needs 8 + 12 = 20 payload bytes.
		inspection.require(entries in 1..1024 && box.end - payload == 8 + width * entries)
		return List(entries.toInt()) { payload + 8 + it * width }
	}

	/**
	 * Reads an unsigned big-endian 16-bit value without a bounds check; its only callers read
	 * inside a colr box whose size was already checked.
	 */
	private fun ByteArray.u16(start: Int): Int =
		((this[start].toInt() and 0xff) shl 8) or (this[start + 1].toInt() and 0xff)

	/**
	 * Refuses under the current stage unless all 4 bytes lie inside the array; the result is
	 * unsigned.
	 */
	private fun ByteArray.u32(start: Int, inspection: Inspection): Long {
		inspection.require(start >= 0 && size - start >= 4)
		var result = 0L
		for (i in 0..3) result = (result shl 8) or (this[start + i].toLong() and 0xff)
		return result
	}

	private fun ByteArray.u64(start: Int, inspection: Inspection): Long {
		val high = u32(start, inspection)
		// Keeps the 64-bit value below 2^63, so it stays a non-negative Long.
		inspection.require(high <= Int.MAX_VALUE.toLong())
		return (high shl 32) or u32(start + 4, inspection)
	}
}
