#!/usr/bin/python3
"""Makes the tiny ONNX models the OCR tests run (Debian's python3-onnx; run from this folder).

Each has the input and output names, ranks and dtypes the app feeds and reads, under the file
names ModelManager looks for, and computes its output from its input by a simple rule:

- detector-v4-s_int8.onnx: images[1,3,640,640] f32, orig_target_sizes[1,2] i64 -> labels[1,7] i64,
  boxes[1,7,4] f32 (BOXES x [w,h,w,h] from orig_target_sizes), scores[1,7] f32 (BASE x mean(images)).
- paddle_ja_fast.onnx (+ paddle_ja_fast_dict.txt): x[1,3,48,W] f32 -> [1,W/8,5] f32: per 8 columns
  the mean value v, class logits -(v - CENTERS)^2 (blank = white, 日 black, 本 -0.5, 語 0, space 0.5).
- encoder_model_quantized.onnx: pixel_values[1,3,224,224] -> last_hidden_state[1,197,8] = mean.
- decoder_model_merged_quantized.onnx (+ vocab.txt): input_ids[1,T] i64, encoder_hidden_states,
  use_cache_branch bool[1], past_key_values.0.key[1,2,P,4] -> logits[1,1,7] = row P+T-1 of a table
  spelling 日本語[SEP], present.0.key[1,2,P+T,4].
- decoder_cycle.onnx: the same decoder without cache and without [SEP]: logits[1,1,7] = row
  T mod 3 of a table spelling 日本語日本語… for ever (the decode loop's length limit).
"""
import numpy as np
import onnx
from onnx import TensorProto as T, helper as h, numpy_helper as nh


def const(name, array):
    return h.make_node("Constant", [], [name], value=nh.from_array(np.asarray(array), name))


def save(graph, path):
    model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)], producer_name="make_models.py")
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, path)


# Detector: normalised xyxy boxes, label, base score.
BOXES = [
    [0.10, 0.20, 0.40, 0.35],  # 1 text in bubble, kept
    [0.12, 0.21, 0.38, 0.33],  # 1 overlaps the first, lower score: NMS drops it
    [0.60, 0.30, 0.70, 0.60],  # 2 free text, tall: vertical; inside the bubble below
    [0.50, 0.70, 0.51, 0.80],  # 1 too narrow
    [0.20, 0.70, 0.60, 0.80],  # 2 score under 0.30
    [0.10, 0.00, 0.50, 0.03],  # 1 inside a top band
    [0.55, 0.25, 0.75, 0.65],  # 0 bubble: never returned itself
]
LABELS = [1, 1, 2, 1, 2, 1, 0]
BASE = [0.9, 0.8, 0.7, 0.9, 0.2, 0.9, 0.95]
save(h.make_graph([
    const("norm", np.array([BOXES], np.float32)),
    const("base", np.array([BASE], np.float32)),
    const("lab", np.array([LABELS], np.int64)),
    h.make_node("Identity", ["lab"], ["labels"]),
    h.make_node("Cast", ["orig_target_sizes"], ["size_f"], to=T.FLOAT),
    h.make_node("Concat", ["size_f", "size_f"], ["whwh"], axis=1),            # [1,4] w,h,w,h
    const("ax1", np.array([1], np.int64)),
    h.make_node("Unsqueeze", ["whwh", "ax1"], ["whwh3"]),                      # [1,1,4]
    h.make_node("Mul", ["norm", "whwh3"], ["boxes"]),
    h.make_node("ReduceMean", ["images"], ["mean"], keepdims=0),
    h.make_node("Mul", ["base", "mean"], ["scores"]),
], "detector",
    [h.make_tensor_value_info("images", T.FLOAT, [1, 3, 640, 640]),
     h.make_tensor_value_info("orig_target_sizes", T.INT64, [1, 2])],
    [h.make_tensor_value_info("labels", T.INT64, [1, 7]),
     h.make_tensor_value_info("boxes", T.FLOAT, [1, 7, 4]),
     h.make_tensor_value_info("scores", T.FLOAT, [1, 7])]), "detector-v4-s_int8.onnx")

# Fast CTC recogniser.
CENTERS = [1.0, -1.0, -0.5, 0.0, 0.5]
save(h.make_graph([
    h.make_node("ReduceMean", ["x"], ["cols"], axes=[1, 2], keepdims=1),      # [1,1,1,W]
    h.make_node("AveragePool", ["cols"], ["steps"], kernel_shape=[1, 8], strides=[1, 8]),
    const("shape", np.array([1, -1, 1], np.int64)),
    h.make_node("Reshape", ["steps", "shape"], ["v"]),                         # [1,T,1]
    const("centers", np.array(CENTERS, np.float32)),
    h.make_node("Sub", ["v", "centers"], ["d"]),
    h.make_node("Mul", ["d", "d"], ["d2"]),
    h.make_node("Neg", ["d2"], ["softmax_0.tmp_0"]),
], "ctc_rec",
    [h.make_tensor_value_info("x", T.FLOAT, [1, 3, 48, "W"])],
    [h.make_tensor_value_info("softmax_0.tmp_0", T.FLOAT, [1, "T", 5])]), "paddle_ja_fast.onnx")
with open("paddle_ja_fast_dict.txt", "w", encoding="utf-8") as f:
    f.write("日\n本\n語\n")

# manga-ocr encoder.
save(h.make_graph([
    h.make_node("ReduceMean", ["pixel_values"], ["mean"], keepdims=1),       # [1,1,1,1]
    const("shape3", np.array([1, 1, 1], np.int64)),
    h.make_node("Reshape", ["mean", "shape3"], ["mean3"]),
    const("hidden_shape", np.array([1, 197, 8], np.int64)),
    h.make_node("Expand", ["mean3", "hidden_shape"], ["last_hidden_state"]),
], "encoder",
    [h.make_tensor_value_info("pixel_values", T.FLOAT, [1, 3, 224, 224])],
    [h.make_tensor_value_info("last_hidden_state", T.FLOAT, [1, 197, 8])]), "encoder_model_quantized.onnx")

# manga-ocr merged decoder: vocab [PAD] [UNK] [CLS] [SEP] 日 本 語.
TABLE = np.full([4, 7], -5.0, np.float32)
for row, token in enumerate([4, 5, 6, 3]):
    TABLE[row, token] = 5.0
save(h.make_graph([
    h.make_node("Cast", ["input_ids"], ["ids_f"], to=T.FLOAT),               # [1,T]
    const("ax13", np.array([1, 3], np.int64)),
    h.make_node("Unsqueeze", ["ids_f", "ax13"], ["ids4"]),                   # [1,1,T,1]
    const("kv_shape", np.array([1, 2, 1, 4], np.int64)),
    h.make_node("Expand", ["ids4", "kv_shape"], ["new_kv"]),                 # [1,2,T,4]
    h.make_node("Concat", ["past_key_values.0.key", "new_kv"], ["present.0.key"], axis=2),
    h.make_node("Shape", ["present.0.key"], ["present_shape"]),
    const("i2", np.array(2, np.int64)),
    h.make_node("Gather", ["present_shape", "i2"], ["length"], axis=0),
    const("one", np.array(1, np.int64)),
    h.make_node("Sub", ["length", "one"], ["row"]),
    const("table", TABLE),
    h.make_node("Gather", ["table", "row"], ["logits_row"], axis=0),         # [7]
    const("logits_shape", np.array([1, 1, 7], np.int64)),
    h.make_node("Reshape", ["logits_row", "logits_shape"], ["logits"]),
], "decoder",
    [h.make_tensor_value_info("input_ids", T.INT64, [1, "T"]),
     h.make_tensor_value_info("encoder_hidden_states", T.FLOAT, [1, 197, 8]),
     h.make_tensor_value_info("use_cache_branch", T.BOOL, [1]),
     h.make_tensor_value_info("past_key_values.0.key", T.FLOAT, [1, 2, "P", 4])],
    [h.make_tensor_value_info("logits", T.FLOAT, [1, 1, 7]),
     h.make_tensor_value_info("present.0.key", T.FLOAT, [1, 2, "PT", 4])]), "decoder_model_merged_quantized.onnx")
with open("vocab.txt", "w", encoding="utf-8") as f:
    f.write("[PAD]\n[UNK]\n[CLS]\n[SEP]\n日\n本\n語\n")

# A decoder that never ends: 日本語 again and again (row T mod 3), no past inputs.
CYCLE = np.full([3, 7], -5.0, np.float32)
for row, token in enumerate([6, 4, 5]):
    CYCLE[row, token] = 5.0
save(h.make_graph([
    h.make_node("Shape", ["input_ids"], ["ids_shape"]),
    const("i1", np.array(1, np.int64)),
    h.make_node("Gather", ["ids_shape", "i1"], ["t"], axis=0),
    const("three", np.array(3, np.int64)),
    h.make_node("Mod", ["t", "three"], ["cycle_row"]),
    const("cycle", CYCLE),
    h.make_node("Gather", ["cycle", "cycle_row"], ["cycle_logits"], axis=0),  # [7]
    const("cycle_shape", np.array([1, 1, 7], np.int64)),
    h.make_node("Reshape", ["cycle_logits", "cycle_shape"], ["logits"]),
], "decoder_cycle",
    [h.make_tensor_value_info("input_ids", T.INT64, [1, "T"]),
     h.make_tensor_value_info("encoder_hidden_states", T.FLOAT, [1, 197, 8])],
    [h.make_tensor_value_info("logits", T.FLOAT, [1, 1, 7])]), "decoder_cycle.onnx")
