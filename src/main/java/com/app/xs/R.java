package com.app.xs;

/** Utility class that aggregates all resource IDs in a nested-class-based namespace, accessible from Java. */
public final class R {
  private R() {}

  /** Anim resources */
  public static final class anim {
    /** Animation asset for {@code @anim/splash_logo_anim} */
    public static int splash_logo_anim=0x7f01002c;

    private anim() {}
  }

  /** Array resources */
  public static final class array {
    /** Resource array for {@code @array/bulan_array} */
    public static int bulan_array=0x7f030000;

    private array() {}
  }

  /** Color resources */
  public static final class color {
    /** Color asset for {@code @color/black} */
    public static int black=0x7f060021;

    /** Color asset for {@code @color/ic_launcher_background} */
    public static int ic_launcher_background=0x7f06006b;

    /** Color asset for {@code @color/primary} */
    public static int primary=0x7f0602ff;

    /** Color asset for {@code @color/primaryText} */
    public static int primaryText=0x7f060300;

    /** Color asset for {@code @color/purple_200} */
    public static int purple_200=0x7f060309;

    /** Color asset for {@code @color/purple_500} */
    public static int purple_500=0x7f06030a;

    /** Color asset for {@code @color/purple_700} */
    public static int purple_700=0x7f06030b;

    /** Color asset for {@code @color/secondaryText} */
    public static int secondaryText=0x7f06030e;

    /** Color asset for {@code @color/teal_200} */
    public static int teal_200=0x7f060319;

    /** Color asset for {@code @color/teal_700} */
    public static int teal_700=0x7f06031a;

    /** Color asset for {@code @color/white} */
    public static int white=0x7f06031d;

    private color() {}
  }

  /** Drawable resources */
  public static final class drawable {
    /** Drawable asset for {@code @drawable/absen} */
    public static int absen=0x7f080078;

    /** Drawable asset for {@code @drawable/avatar_bg} */
    public static int avatar_bg=0x7f080079;

    /** Drawable asset for {@code @drawable/bg_3d_button} */
    public static int bg_3d_button=0x7f08007c;

    /** Drawable asset for {@code @drawable/bg_3d_button_pressed} */
    public static int bg_3d_button_pressed=0x7f08007d;

    /** Drawable asset for {@code @drawable/bg_3d_button_selector} */
    public static int bg_3d_button_selector=0x7f08007e;

    /** Drawable asset for {@code @drawable/bg_avatar_circle} */
    public static int bg_avatar_circle=0x7f08007f;

    /** Drawable asset for {@code @drawable/bg_avatar_oval} */
    public static int bg_avatar_oval=0x7f080080;

    /** Drawable asset for {@code @drawable/bg_back_button} */
    public static int bg_back_button=0x7f080081;

    /** Drawable asset for {@code @drawable/bg_border} */
    public static int bg_border=0x7f080082;

    /** Drawable asset for {@code @drawable/bg_btn_outline} */
    public static int bg_btn_outline=0x7f080083;

    /** Drawable asset for {@code @drawable/bg_btn_primary} */
    public static int bg_btn_primary=0x7f080084;

    /** Drawable asset for {@code @drawable/bg_card_modal} */
    public static int bg_card_modal=0x7f080085;

    /** Drawable asset for {@code @drawable/bg_dashboard_gradient} */
    public static int bg_dashboard_gradient=0x7f080086;

    /** Drawable asset for {@code @drawable/bg_edittext} */
    public static int bg_edittext=0x7f080087;

    /** Drawable asset for {@code @drawable/bg_input} */
    public static int bg_input=0x7f080088;

    /** Drawable asset for {@code @drawable/bg_login_gradient} */
    public static int bg_login_gradient=0x7f080089;

    /** Drawable asset for {@code @drawable/bg_rounded_img} */
    public static int bg_rounded_img=0x7f08008a;

    /** Drawable asset for {@code @drawable/bg_spinner} */
    public static int bg_spinner=0x7f08008b;

    /** Drawable asset for {@code @drawable/border} */
    public static int border=0x7f08008c;

    /** Drawable asset for {@code @drawable/border_presensi} */
    public static int border_presensi=0x7f08008d;

    /** Drawable asset for {@code @drawable/border_presensi_in} */
    public static int border_presensi_in=0x7f08008e;

    /** Drawable asset for {@code @drawable/border_presensi_out} */
    public static int border_presensi_out=0x7f08008f;

    /** Drawable asset for {@code @drawable/btn_circle} */
    public static int btn_circle=0x7f080094;

    /** Drawable asset for {@code @drawable/circle_bg} */
    public static int circle_bg=0x7f080099;

    /** Drawable asset for {@code @drawable/edit_text_bg} */
    public static int edit_text_bg=0x7f0800b2;

    /** Drawable asset for {@code @drawable/flow_absen} */
    public static int flow_absen=0x7f0800b3;

    /** Drawable asset for {@code @drawable/home} */
    public static int home=0x7f0800b6;

    /** Drawable asset for {@code @drawable/home_color} */
    public static int home_color=0x7f0800b7;

    /** Drawable asset for {@code @drawable/human_absen} */
    public static int human_absen=0x7f0800b8;

    /** Drawable asset for {@code @drawable/ic_attachment} */
    public static int ic_attachment=0x7f0800ba;

    /** Drawable asset for {@code @drawable/ic_back} */
    public static int ic_back=0x7f0800bb;

    /** Drawable asset for {@code @drawable/ic_calendar} */
    public static int ic_calendar=0x7f0800bc;

    /** Drawable asset for {@code @drawable/ic_camera} */
    public static int ic_camera=0x7f0800c3;

    /** Drawable asset for {@code @drawable/ic_clock} */
    public static int ic_clock=0x7f0800c5;

    /** Drawable asset for {@code @drawable/ic_close} */
    public static int ic_close=0x7f0800c7;

    /** Drawable asset for {@code @drawable/ic_delete} */
    public static int ic_delete=0x7f0800c8;

    /** Drawable asset for {@code @drawable/ic_eye} */
    public static int ic_eye=0x7f0800c9;

    /** Drawable asset for {@code @drawable/ic_eye_off} */
    public static int ic_eye_off=0x7f0800ca;

    /** Drawable asset for {@code @drawable/ic_finger} */
    public static int ic_finger=0x7f0800cb;

    /** Drawable asset for {@code @drawable/ic_keamanan} */
    public static int ic_keamanan=0x7f0800cc;

    /** Drawable asset for {@code @drawable/ic_launcher_background} */
    public static int ic_launcher_background=0x7f0800ce;

    /** Drawable asset for {@code @drawable/ic_launcher_foreground} */
    public static int ic_launcher_foreground=0x7f0800cf;

    /** Drawable asset for {@code @drawable/ic_logo_launch} */
    public static int ic_logo_launch=0x7f0800d0;

    /** Drawable asset for {@code @drawable/ic_logout} */
    public static int ic_logout=0x7f0800d1;

    /** Drawable asset for {@code @drawable/ic_notifikasi} */
    public static int ic_notifikasi=0x7f0800d9;

    /** Drawable asset for {@code @drawable/ic_profile} */
    public static int ic_profile=0x7f0800da;

    /** Drawable asset for {@code @drawable/ic_user} */
    public static int ic_user=0x7f0800dc;

    /** Drawable asset for {@code @drawable/keamanan} */
    public static int keamanan=0x7f0800de;

    public static int kop_rsm_grup=0x7f0800df;

    /** Drawable asset for {@code @drawable/logokop} */
    public static int logokop=0x7f0800e0;

    /** Drawable asset for {@code @drawable/pengajuan} */
    public static int pengajuan=0x7f08012b;

    /** Drawable asset for {@code @drawable/profile} */
    public static int profile=0x7f08012c;

    /** Drawable asset for {@code @drawable/progress_bar_custom} */
    public static int progress_bar_custom=0x7f08012d;

    public static int rusamas_grup=0x7f08012e;

    /** Drawable asset for {@code @drawable/setting} */
    public static int setting=0x7f08012f;

    private drawable() {}
  }

  /** Font resources */
  public static final class font {
    /** Font asset for {@code @font/acaslonpro_semibold} */
    public static int acaslonpro_semibold=0x7f090000;

    /** Font asset for {@code @font/garamon} */
    public static int garamon=0x7f090001;

    /** Font asset for {@code @font/gc_kinsfolk_demo} */
    public static int gc_kinsfolk_demo=0x7f090002;

    /** Font asset for {@code @font/poppins_medium} */
    public static int poppins_medium=0x7f090003;

    /** Font asset for {@code @font/poppins_semibold} */
    public static int poppins_semibold=0x7f090004;

    private font() {}
  }

  /** ID resources */
  public static final class id {
    /** ID asset for {@code @id/autoPegawai} */
    public static int autoPegawai=0x7f0a005b;

    /** ID asset for {@code @id/bottom_navigation} */
    public static int bottom_navigation=0x7f0a0065;

    /** ID asset for {@code @id/btnAbsenIn} */
    public static int btnAbsenIn=0x7f0a006a;

    /** ID asset for {@code @id/btnAbsenOut} */
    public static int btnAbsenOut=0x7f0a006b;

    /** ID asset for {@code @id/btnAjukan} */
    public static int btnAjukan=0x7f0a006c;

    /** ID asset for {@code @id/btnApprove} */
    public static int btnApprove=0x7f0a006d;

    /** ID asset for {@code @id/btnBack} */
    public static int btnBack=0x7f0a006e;

    /** ID asset for {@code @id/btnCapture} */
    public static int btnCapture=0x7f0a006f;

    /** ID asset for {@code @id/btnCari} */
    public static int btnCari=0x7f0a0070;

    /** ID asset for {@code @id/btnChangePhoto} */
    public static int btnChangePhoto=0x7f0a0071;

    /** ID asset for {@code @id/btnClose} */
    public static int btnClose=0x7f0a0072;

    /** ID asset for {@code @id/btnDelete} */
    public static int btnDelete=0x7f0a0073;

    /** ID asset for {@code @id/btnDeleteAll} */
    public static int btnDeleteAll=0x7f0a0074;

    /** ID asset for {@code @id/btnDeleteNotif} */
    public static int btnDeleteNotif=0x7f0a0075;

    /** ID asset for {@code @id/btnDetail} */
    public static int btnDetail=0x7f0a0076;

    /** ID asset for {@code @id/btnDownloadBukti} */
    public static int btnDownloadBukti=0x7f0a0077;

    /** ID asset for {@code @id/btnDownloadPdf} */
    public static int btnDownloadPdf=0x7f0a0078;

    /** ID asset for {@code @id/btnEdit} */
    public static int btnEdit=0x7f0a0079;

    /** ID asset for {@code @id/btnExport} */
    public static int btnExport=0x7f0a007a;

    /** ID asset for {@code @id/btnFileBukti} */
    public static int btnFileBukti=0x7f0a007b;

    /** ID asset for {@code @id/btnFilter} */
    public static int btnFilter=0x7f0a007c;

    /** ID asset for {@code @id/btnHapus} */
    public static int btnHapus=0x7f0a007d;

    /** ID asset for {@code @id/btnKembali} */
    public static int btnKembali=0x7f0a007e;

    /** ID asset for {@code @id/btnKirim} */
    public static int btnKirim=0x7f0a007f;

    /** ID asset for {@code @id/btnKirimAbsen} */
    public static int btnKirimAbsen=0x7f0a0080;

    /** ID asset for {@code @id/btnLampiran} */
    public static int btnLampiran=0x7f0a0081;

    /** ID asset for {@code @id/btnLogin} */
    public static int btnLogin=0x7f0a0082;

    /** ID asset for {@code @id/btnReadAll} */
    public static int btnReadAll=0x7f0a0083;

    /** ID asset for {@code @id/btnReject} */
    public static int btnReject=0x7f0a0084;

    /** ID asset for {@code @id/btnReset} */
    public static int btnReset=0x7f0a0085;

    /** ID asset for {@code @id/btnResetDevice} */
    public static int btnResetDevice=0x7f0a0086;

    /** ID asset for {@code @id/btnSimpan} */
    public static int btnSimpan=0x7f0a0087;

    /** ID asset for {@code @id/btnSubmit} */
    public static int btnSubmit=0x7f0a0088;

    /** ID asset for {@code @id/calendarView} */
    public static int calendarView=0x7f0a008b;

    /** ID asset for {@code @id/cardLogin} */
    public static int cardLogin=0x7f0a008f;

    /** ID asset for {@code @id/dataScroll} */
    public static int dataScroll=0x7f0a00b5;

    /** ID asset for {@code @id/dialogContainer} */
    public static int dialogContainer=0x7f0a00c4;

    /** ID asset for {@code @id/dialogRoot} */
    public static int dialogRoot=0x7f0a00c5;

    /** ID asset for {@code @id/editCari} */
    public static int editCari=0x7f0a00dc;

    /** ID asset for {@code @id/editCariNama} */
    public static int editCariNama=0x7f0a00dd;

    /** ID asset for {@code @id/editTahun} */
    public static int editTahun=0x7f0a00de;

    /** ID asset for {@code @id/editTanggalEnd} */
    public static int editTanggalEnd=0x7f0a00df;

    /** ID asset for {@code @id/editTanggalStart} */
    public static int editTanggalStart=0x7f0a00e0;

    /** ID asset for {@code @id/edtAlasan} */
    public static int edtAlasan=0x7f0a00e3;

    /** ID asset for {@code @id/edtJamIn} */
    public static int edtJamIn=0x7f0a00e4;

    /** ID asset for {@code @id/edtJamMasuk} */
    public static int edtJamMasuk=0x7f0a00e5;

    /** ID asset for {@code @id/edtJamOut} */
    public static int edtJamOut=0x7f0a00e6;

    /** ID asset for {@code @id/edtJamPulang} */
    public static int edtJamPulang=0x7f0a00e7;

    /** ID asset for {@code @id/edtKeterangan} */
    public static int edtKeterangan=0x7f0a00e8;

    /** ID asset for {@code @id/edtOvertime} */
    public static int edtOvertime=0x7f0a00e9;

    /** ID asset for {@code @id/edtPasswordBaru} */
    public static int edtPasswordBaru=0x7f0a00ea;

    /** ID asset for {@code @id/edtPasswordKonfirmasi} */
    public static int edtPasswordKonfirmasi=0x7f0a00eb;

    /** ID asset for {@code @id/edtPasswordLama} */
    public static int edtPasswordLama=0x7f0a00ec;

    /** ID asset for {@code @id/edtTanggal} */
    public static int edtTanggal=0x7f0a00ed;

    /** ID asset for {@code @id/edtTanggalIn} */
    public static int edtTanggalIn=0x7f0a00ee;

    /** ID asset for {@code @id/edtTanggalMulai} */
    public static int edtTanggalMulai=0x7f0a00ef;

    /** ID asset for {@code @id/edtTanggalOut} */
    public static int edtTanggalOut=0x7f0a00f0;

    /** ID asset for {@code @id/edtTanggalSelesai} */
    public static int edtTanggalSelesai=0x7f0a00f1;

    /** ID asset for {@code @id/edtdate} */
    public static int edtdate=0x7f0a00f2;

    /** ID asset for {@code @id/etPassword} */
    public static int etPassword=0x7f0a00fb;

    /** ID asset for {@code @id/etUser} */
    public static int etUser=0x7f0a00fc;

    /** ID asset for {@code @id/fragment_container} */
    public static int fragment_container=0x7f0a0111;

    /** ID asset for {@code @id/gridAtasan} */
    public static int gridAtasan=0x7f0a011c;

    /** ID asset for {@code @id/gridRole} */
    public static int gridRole=0x7f0a011d;

    /** ID asset for {@code @id/gridShortcut} */
    public static int gridShortcut=0x7f0a011e;

    /** ID asset for {@code @id/header} */
    public static int header=0x7f0a0122;

    /** ID asset for {@code @id/headerScroll} */
    public static int headerScroll=0x7f0a0123;

    /** ID asset for {@code @id/imageView} */
    public static int imageView=0x7f0a0133;

    /** ID asset for {@code @id/imgAvatar} */
    public static int imgAvatar=0x7f0a0134;

    /** ID asset for {@code @id/imgAvatarPopup} */
    public static int imgAvatarPopup=0x7f0a0135;

    /** ID asset for {@code @id/imgFoto} */
    public static int imgFoto=0x7f0a0136;

    /** ID asset for {@code @id/imgInfo} */
    public static int imgInfo=0x7f0a0137;

    /** ID asset for {@code @id/imgPreview} */
    public static int imgPreview=0x7f0a0138;

    /** ID asset for {@code @id/imgShowPassword} */
    public static int imgShowPassword=0x7f0a0139;

    /** ID asset for {@code @id/imgShowPasswordBaru} */
    public static int imgShowPasswordBaru=0x7f0a013a;

    /** ID asset for {@code @id/imgShowPasswordKonfirmasi} */
    public static int imgShowPasswordKonfirmasi=0x7f0a013b;

    /** ID asset for {@code @id/imgShowPasswordLama} */
    public static int imgShowPasswordLama=0x7f0a013c;

    /** ID asset for {@code @id/imgUser} */
    public static int imgUser=0x7f0a013d;

    /** ID asset for {@code @id/infoBox} */
    public static int infoBox=0x7f0a0142;

    /** ID asset for {@code @id/innerContent} */
    public static int innerContent=0x7f0a0143;

    /** ID asset for {@code @id/inputBulan} */
    public static int inputBulan=0x7f0a0144;

    /** ID asset for {@code @id/labelDetail} */
    public static int labelDetail=0x7f0a014b;

    /** ID asset for {@code @id/labelPendapatan} */
    public static int labelPendapatan=0x7f0a014c;

    /** ID asset for {@code @id/labelPotongan} */
    public static int labelPotongan=0x7f0a014d;

    /** ID asset for {@code @id/layoutAtasan} */
    public static int layoutAtasan=0x7f0a0150;

    /** ID asset for {@code @id/layoutJamMasuk} */
    public static int layoutJamMasuk=0x7f0a0151;

    /** ID asset for {@code @id/layoutJamPulang} */
    public static int layoutJamPulang=0x7f0a0152;

    /** ID asset for {@code @id/layoutMenuRole} */
    public static int layoutMenuRole=0x7f0a0153;

    /** ID asset for {@code @id/layoutNotif} */
    public static int layoutNotif=0x7f0a0154;

    /** ID asset for {@code @id/layoutPendapatan} */
    public static int layoutPendapatan=0x7f0a0155;

    /** ID asset for {@code @id/layoutPotongan} */
    public static int layoutPotongan=0x7f0a0156;

    /** ID asset for {@code @id/layoutRoleMenu} */
    public static int layoutRoleMenu=0x7f0a0157;

    /** ID asset for {@code @id/layoutRoot} */
    public static int layoutRoot=0x7f0a0158;

    /** ID asset for {@code @id/layoutSummary} */
    public static int layoutSummary=0x7f0a0159;

    /** ID asset for {@code @id/layoutTeam} */
    public static int layoutTeam=0x7f0a015a;

    /** ID asset for {@code @id/layoutTombol} */
    public static int layoutTombol=0x7f0a015b;

    /** ID asset for {@code @id/layoutUbahPassword} */
    public static int layoutUbahPassword=0x7f0a015c;

    /** ID asset for {@code @id/layoutUserInfo} */
    public static int layoutUserInfo=0x7f0a015d;

    /** ID asset for {@code @id/loadingOverlay} */
    public static int loadingOverlay=0x7f0a0167;

    /** ID asset for {@code @id/locationLoadingContainer} */
    public static int locationLoadingContainer=0x7f0a0168;

    /** ID asset for {@code @id/logoSplash1} */
    public static int logoSplash1=0x7f0a0169;

    /** ID asset for {@code @id/logoSplash2} */
    public static int logoSplash2=0x7f0a016a;

    /** ID asset for {@code @id/nav_biodata} */
    public static int nav_biodata=0x7f0a01ab;

    /** ID asset for {@code @id/nav_home} */
    public static int nav_home=0x7f0a01ac;

    /** ID asset for {@code @id/nav_logout} */
    public static int nav_logout=0x7f0a01ad;

    /** ID asset for {@code @id/nav_notifikasi} */
    public static int nav_notifikasi=0x7f0a01ae;

    /** ID asset for {@code @id/nav_setting} */
    public static int nav_setting=0x7f0a01af;

    /** ID asset for {@code @id/previewView} */
    public static int previewView=0x7f0a01e8;

    /** ID asset for {@code @id/progressBar} */
    public static int progressBar=0x7f0a01e9;

    /** ID asset for {@code @id/progressBarNotif} */
    public static int progressBarNotif=0x7f0a01ea;

    /** ID asset for {@code @id/progressLocation} */
    public static int progressLocation=0x7f0a01eb;

    /** ID asset for {@code @id/radioGroupJamKerja} */
    public static int radioGroupJamKerja=0x7f0a01ef;

    /** ID asset for {@code @id/rbModeIn} */
    public static int rbModeIn=0x7f0a01f1;

    /** ID asset for {@code @id/rbModeInOut} */
    public static int rbModeInOut=0x7f0a01f2;

    /** ID asset for {@code @id/rbModeOut} */
    public static int rbModeOut=0x7f0a01f3;

    /** ID asset for {@code @id/recyclerView} */
    public static int recyclerView=0x7f0a01f5;

    /** ID asset for {@code @id/recyclerViewNotif} */
    public static int recyclerViewNotif=0x7f0a01f6;

    /** ID asset for {@code @id/rgMode} */
    public static int rgMode=0x7f0a01f9;

    /** ID asset for {@code @id/rvAttendance} */
    public static int rvAttendance=0x7f0a0200;

    /** ID asset for {@code @id/rvCuti} */
    public static int rvCuti=0x7f0a0201;

    /** ID asset for {@code @id/rvDetailAbsen} */
    public static int rvDetailAbsen=0x7f0a0202;

    /** ID asset for {@code @id/rvGaji} */
    public static int rvGaji=0x7f0a0203;

    /** ID asset for {@code @id/rvInfo} */
    public static int rvInfo=0x7f0a0204;

    /** ID asset for {@code @id/rvIzin} */
    public static int rvIzin=0x7f0a0205;

    /** ID asset for {@code @id/rvLembur} */
    public static int rvLembur=0x7f0a0206;

    /** ID asset for {@code @id/rvLog} */
    public static int rvLog=0x7f0a0207;

    /** ID asset for {@code @id/rvLogAbsen} */
    public static int rvLogAbsen=0x7f0a0208;

    /** ID asset for {@code @id/rvRekapAbsen} */
    public static int rvRekapAbsen=0x7f0a0209;

    /** ID asset for {@code @id/rvRiwayat} */
    public static int rvRiwayat=0x7f0a020a;

    /** ID asset for {@code @id/rvTabel} */
    public static int rvTabel=0x7f0a020b;

    /** ID asset for {@code @id/scrollView} */
    public static int scrollView=0x7f0a0215;

    /** ID asset for {@code @id/shortcutAbsenPegawai} */
    public static int shortcutAbsenPegawai=0x7f0a0227;

    /** ID asset for {@code @id/shortcutCuti} */
    public static int shortcutCuti=0x7f0a0228;

    /** ID asset for {@code @id/shortcutCutiPegawai} */
    public static int shortcutCutiPegawai=0x7f0a0229;

    /** ID asset for {@code @id/shortcutGaji} */
    public static int shortcutGaji=0x7f0a022a;

    /** ID asset for {@code @id/shortcutInfo} */
    public static int shortcutInfo=0x7f0a022b;

    /** ID asset for {@code @id/shortcutIzin} */
    public static int shortcutIzin=0x7f0a022c;

    /** ID asset for {@code @id/shortcutIzinPegawai} */
    public static int shortcutIzinPegawai=0x7f0a022d;

    /** ID asset for {@code @id/shortcutLembur} */
    public static int shortcutLembur=0x7f0a022e;

    /** ID asset for {@code @id/shortcutLemburPegawai} */
    public static int shortcutLemburPegawai=0x7f0a022f;

    /** ID asset for {@code @id/shortcutLog} */
    public static int shortcutLog=0x7f0a0230;

    /** ID asset for {@code @id/shortcutMasterPegawai} */
    public static int shortcutMasterPegawai=0x7f0a0231;

    /** ID asset for {@code @id/shortcutPresensi} */
    public static int shortcutPresensi=0x7f0a0232;

    /** ID asset for {@code @id/shortcutPresensiPegawai} */
    public static int shortcutPresensiPegawai=0x7f0a0233;

    /** ID asset for {@code @id/shortcutRekap} */
    public static int shortcutRekap=0x7f0a0234;

    /** ID asset for {@code @id/spinnerBulan} */
    public static int spinnerBulan=0x7f0a0243;

    /** ID asset for {@code @id/spinnerDivisi} */
    public static int spinnerDivisi=0x7f0a0244;

    /** ID asset for {@code @id/spinnerJabatan} */
    public static int spinnerJabatan=0x7f0a0245;

    /** ID asset for {@code @id/spinnerJamKerja} */
    public static int spinnerJamKerja=0x7f0a0246;

    /** ID asset for {@code @id/spinnerJenis} */
    public static int spinnerJenis=0x7f0a0247;

    /** ID asset for {@code @id/spinnerLokasi} */
    public static int spinnerLokasi=0x7f0a0248;

    /** ID asset for {@code @id/spinnerNama} */
    public static int spinnerNama=0x7f0a0249;

    /** ID asset for {@code @id/spinnerOvertime} */
    public static int spinnerOvertime=0x7f0a024a;

    /** ID asset for {@code @id/spinnerPegawai} */
    public static int spinnerPegawai=0x7f0a024b;

    /** ID asset for {@code @id/spinnerStatus} */
    public static int spinnerStatus=0x7f0a024c;

    /** ID asset for {@code @id/tv_version} */
    public static int tv_version=0x7f0a0299;

    /** ID asset for {@code @id/txtAlamat} */
    public static int txtAlamat=0x7f0a029a;

    /** ID asset for {@code @id/txtAlasan} */
    public static int txtAlasan=0x7f0a029b;

    /** ID asset for {@code @id/txtApprover} */
    public static int txtApprover=0x7f0a029c;

    /** ID asset for {@code @id/txtArrow} */
    public static int txtArrow=0x7f0a029d;

    /** ID asset for {@code @id/txtClockIn} */
    public static int txtClockIn=0x7f0a029e;

    /** ID asset for {@code @id/txtClockOut} */
    public static int txtClockOut=0x7f0a029f;

    /** ID asset for {@code @id/txtCorp} */
    public static int txtCorp=0x7f0a02a0;

    /** ID asset for {@code @id/txtCountIn} */
    public static int txtCountIn=0x7f0a02a1;

    /** ID asset for {@code @id/txtCountOut} */
    public static int txtCountOut=0x7f0a02a2;

    /** ID asset for {@code @id/txtCutiTerpakai} */
    public static int txtCutiTerpakai=0x7f0a02a3;

    /** ID asset for {@code @id/txtDatetime} */
    public static int txtDatetime=0x7f0a02a4;

    /** ID asset for {@code @id/txtDiprosesOleh} */
    public static int txtDiprosesOleh=0x7f0a02a5;

    /** ID asset for {@code @id/txtDivisi} */
    public static int txtDivisi=0x7f0a02a6;

    /** ID asset for {@code @id/txtEmail} */
    public static int txtEmail=0x7f0a02a7;

    /** ID asset for {@code @id/txtError} */
    public static int txtError=0x7f0a02a8;

    /** ID asset for {@code @id/txtFields} */
    public static int txtFields=0x7f0a02a9;

    /** ID asset for {@code @id/txtFile} */
    public static int txtFile=0x7f0a02aa;

    /** ID asset for {@code @id/txtFileName} */
    public static int txtFileName=0x7f0a02ab;

    /** ID asset for {@code @id/txtHari} */
    public static int txtHari=0x7f0a02ac;

    /** ID asset for {@code @id/txtInfo} */
    public static int txtInfo=0x7f0a02ad;

    /** ID asset for {@code @id/txtJabatan} */
    public static int txtJabatan=0x7f0a02ae;

    /** ID asset for {@code @id/txtJam} */
    public static int txtJam=0x7f0a02af;

    /** ID asset for {@code @id/txtJamError} */
    public static int txtJamError=0x7f0a02b0;

    /** ID asset for {@code @id/txtJamIn} */
    public static int txtJamIn=0x7f0a02b1;

    /** ID asset for {@code @id/txtJamKerja} */
    public static int txtJamKerja=0x7f0a02b2;

    /** ID asset for {@code @id/txtJamMasuk} */
    public static int txtJamMasuk=0x7f0a02b3;

    /** ID asset for {@code @id/txtJamOut} */
    public static int txtJamOut=0x7f0a02b4;

    /** ID asset for {@code @id/txtJamPulang} */
    public static int txtJamPulang=0x7f0a02b5;

    /** ID asset for {@code @id/txtJenis} */
    public static int txtJenis=0x7f0a02b6;

    /** ID asset for {@code @id/txtJenisKelamin} */
    public static int txtJenisKelamin=0x7f0a02b7;

    /** ID asset for {@code @id/txtJmlJam} */
    public static int txtJmlJam=0x7f0a02b8;

    /** ID asset for {@code @id/txtJudul} */
    public static int txtJudul=0x7f0a02b9;

    /** ID asset for {@code @id/txtJudulNotif} */
    public static int txtJudulNotif=0x7f0a02ba;

    /** ID asset for {@code @id/txtJumlah} */
    public static int txtJumlah=0x7f0a02bb;

    /** ID asset for {@code @id/txtJumlahCutiAwal} */
    public static int txtJumlahCutiAwal=0x7f0a02bc;

    /** ID asset for {@code @id/txtJumlahHari} */
    public static int txtJumlahHari=0x7f0a02bd;

    /** ID asset for {@code @id/txtJumlahJam} */
    public static int txtJumlahJam=0x7f0a02be;

    /** ID asset for {@code @id/txtKet} */
    public static int txtKet=0x7f0a02bf;

    /** ID asset for {@code @id/txtKeterangan} */
    public static int txtKeterangan=0x7f0a02c0;

    /** ID asset for {@code @id/txtKonten} */
    public static int txtKonten=0x7f0a02c1;

    /** ID asset for {@code @id/txtKosong} */
    public static int txtKosong=0x7f0a02c2;

    /** ID asset for {@code @id/txtKosongNotif} */
    public static int txtKosongNotif=0x7f0a02c3;

    /** ID asset for {@code @id/txtKurangJam} */
    public static int txtKurangJam=0x7f0a02c4;

    /** ID asset for {@code @id/txtLampiran} */
    public static int txtLampiran=0x7f0a02c5;

    /** ID asset for {@code @id/txtLembur} */
    public static int txtLembur=0x7f0a02c6;

    /** ID asset for {@code @id/txtLoadingLocation} */
    public static int txtLoadingLocation=0x7f0a02c7;

    /** ID asset for {@code @id/txtLokasi} */
    public static int txtLokasi=0x7f0a02c8;

    /** ID asset for {@code @id/txtMessage} */
    public static int txtMessage=0x7f0a02c9;

    /** ID asset for {@code @id/txtModeTitle} */
    public static int txtModeTitle=0x7f0a02ca;

    /** ID asset for {@code @id/txtNIP} */
    public static int txtNIP=0x7f0a02cb;

    /** ID asset for {@code @id/txtNama} */
    public static int txtNama=0x7f0a02cc;

    /** ID asset for {@code @id/txtNamaHeader} */
    public static int txtNamaHeader=0x7f0a02cd;

    /** ID asset for {@code @id/txtNamaLengkap} */
    public static int txtNamaLengkap=0x7f0a02ce;

    /** ID asset for {@code @id/txtNamaShift} */
    public static int txtNamaShift=0x7f0a02cf;

    /** ID asset for {@code @id/txtNip} */
    public static int txtNip=0x7f0a02d0;

    /** ID asset for {@code @id/txtOvertime} */
    public static int txtOvertime=0x7f0a02d1;

    /** ID asset for {@code @id/txtPeriode} */
    public static int txtPeriode=0x7f0a02d2;

    /** ID asset for {@code @id/txtPeriodeCuti} */
    public static int txtPeriodeCuti=0x7f0a02d3;

    /** ID asset for {@code @id/txtPesanNotif} */
    public static int txtPesanNotif=0x7f0a02d4;

    /** ID asset for {@code @id/txtPilihLabel} */
    public static int txtPilihLabel=0x7f0a02d5;

    /** ID asset for {@code @id/txtPublish} */
    public static int txtPublish=0x7f0a02d6;

    /** ID asset for {@code @id/txtRole} */
    public static int txtRole=0x7f0a02d7;

    /** ID asset for {@code @id/txtShift} */
    public static int txtShift=0x7f0a02d8;

    /** ID asset for {@code @id/txtSisaCuti} */
    public static int txtSisaCuti=0x7f0a02d9;

    /** ID asset for {@code @id/txtSisaIzin} */
    public static int txtSisaIzin=0x7f0a02da;

    /** ID asset for {@code @id/txtSlipGajiTitle} */
    public static int txtSlipGajiTitle=0x7f0a02db;

    /** ID asset for {@code @id/txtStatus} */
    public static int txtStatus=0x7f0a02dc;

    /** ID asset for {@code @id/txtStatusCounter} */
    public static int txtStatusCounter=0x7f0a02dd;

    /** ID asset for {@code @id/txtTanggal} */
    public static int txtTanggal=0x7f0a02de;

    /** ID asset for {@code @id/txtTanggalTerhitung} */
    public static int txtTanggalTerhitung=0x7f0a02df;

    /** ID asset for {@code @id/txtTelp} */
    public static int txtTelp=0x7f0a02e0;

    /** ID asset for {@code @id/txtTempatTanggalLahir} */
    public static int txtTempatTanggalLahir=0x7f0a02e1;

    /** ID asset for {@code @id/txtTerlambat} */
    public static int txtTerlambat=0x7f0a02e2;

    /** ID asset for {@code @id/txtTipe} */
    public static int txtTipe=0x7f0a02e3;

    /** ID asset for {@code @id/txtTitle} */
    public static int txtTitle=0x7f0a02e4;

    /** ID asset for {@code @id/txtTotalAbsen} */
    public static int txtTotalAbsen=0x7f0a02e5;

    /** ID asset for {@code @id/txtTotalBelumAbsen} */
    public static int txtTotalBelumAbsen=0x7f0a02e6;

    /** ID asset for {@code @id/txtTotalHadir} */
    public static int txtTotalHadir=0x7f0a02e7;

    /** ID asset for {@code @id/txtTotalPegawai} */
    public static int txtTotalPegawai=0x7f0a02e8;

    /** ID asset for {@code @id/txtWaktuNotif} */
    public static int txtWaktuNotif=0x7f0a02e9;

    /** ID asset for {@code @id/txtWarningRadius} */
    public static int txtWarningRadius=0x7f0a02ea;

    private id() {}
  }

  /** Layout resources */
  public static final class layout {
    /** Layout asset for {@code @layout/activity_absen_harian_list} */
    public static int activity_absen_harian_list=0x7f0d001c;

    /** Layout asset for {@code @layout/activity_absen_manual_admin} */
    public static int activity_absen_manual_admin=0x7f0d001d;

    /** Layout asset for {@code @layout/activity_absen_manual_detail} */
    public static int activity_absen_manual_detail=0x7f0d001e;

    /** Layout asset for {@code @layout/activity_absen_manual_it} */
    public static int activity_absen_manual_it=0x7f0d001f;

    /** Layout asset for {@code @layout/activity_absen_manual_manager} */
    public static int activity_absen_manual_manager=0x7f0d0020;

    /** Layout asset for {@code @layout/activity_absen_manual_sdm} */
    public static int activity_absen_manual_sdm=0x7f0d0021;

    /** Layout asset for {@code @layout/activity_absen_manual_supervisor} */
    public static int activity_absen_manual_supervisor=0x7f0d0022;

    /** Layout asset for {@code @layout/activity_bottom_sheet_absen} */
    public static int activity_bottom_sheet_absen=0x7f0d0023;

    /** Layout asset for {@code @layout/activity_cuti_admin} */
    public static int activity_cuti_admin=0x7f0d0024;

    /** Layout asset for {@code @layout/activity_cuti_detail} */
    public static int activity_cuti_detail=0x7f0d0025;

    /** Layout asset for {@code @layout/activity_cuti_it} */
    public static int activity_cuti_it=0x7f0d0026;

    /** Layout asset for {@code @layout/activity_cuti_manager} */
    public static int activity_cuti_manager=0x7f0d0027;

    /** Layout asset for {@code @layout/activity_cuti_sdm} */
    public static int activity_cuti_sdm=0x7f0d0028;

    /** Layout asset for {@code @layout/activity_cuti_supervisor} */
    public static int activity_cuti_supervisor=0x7f0d0029;

    /** Layout asset for {@code @layout/activity_info_detail} */
    public static int activity_info_detail=0x7f0d002a;

    /** Layout asset for {@code @layout/activity_info_list} */
    public static int activity_info_list=0x7f0d002b;

    /** Layout asset for {@code @layout/activity_izin_admin} */
    public static int activity_izin_admin=0x7f0d002c;

    /** Layout asset for {@code @layout/activity_izin_detail} */
    public static int activity_izin_detail=0x7f0d002d;

    /** Layout asset for {@code @layout/activity_izin_it} */
    public static int activity_izin_it=0x7f0d002e;

    /** Layout asset for {@code @layout/activity_izin_manager} */
    public static int activity_izin_manager=0x7f0d002f;

    /** Layout asset for {@code @layout/activity_izin_sdm} */
    public static int activity_izin_sdm=0x7f0d0030;

    /** Layout asset for {@code @layout/activity_izin_supervisor} */
    public static int activity_izin_supervisor=0x7f0d0031;

    /** Layout asset for {@code @layout/activity_lembur_admin} */
    public static int activity_lembur_admin=0x7f0d0032;

    /** Layout asset for {@code @layout/activity_lembur_detail} */
    public static int activity_lembur_detail=0x7f0d0033;

    /** Layout asset for {@code @layout/activity_lembur_it} */
    public static int activity_lembur_it=0x7f0d0034;

    /** Layout asset for {@code @layout/activity_lembur_manager} */
    public static int activity_lembur_manager=0x7f0d0035;

    /** Layout asset for {@code @layout/activity_lembur_sdm} */
    public static int activity_lembur_sdm=0x7f0d0036;

    /** Layout asset for {@code @layout/activity_lembur_supervisor} */
    public static int activity_lembur_supervisor=0x7f0d0037;

    /** Layout asset for {@code @layout/activity_login} */
    public static int activity_login=0x7f0d0038;

    /** Layout asset for {@code @layout/activity_main} */
    public static int activity_main=0x7f0d0039;

    /** Layout asset for {@code @layout/activity_slip_gaji_list} */
    public static int activity_slip_gaji_list=0x7f0d003a;

    /** Layout asset for {@code @layout/activity_splash} */
    public static int activity_splash=0x7f0d003b;

    /** Layout asset for {@code @layout/activity_user_list} */
    public static int activity_user_list=0x7f0d003c;

    /** Layout asset for {@code @layout/dialog_avatar_popup} */
    public static int dialog_avatar_popup=0x7f0d004d;

    /** Layout asset for {@code @layout/dialog_cuti_form} */
    public static int dialog_cuti_form=0x7f0d004e;

    /** Layout asset for {@code @layout/dialog_detail_pegawai} */
    public static int dialog_detail_pegawai=0x7f0d004f;

    /** Layout asset for {@code @layout/dialog_pilih_jam_kerja} */
    public static int dialog_pilih_jam_kerja=0x7f0d0050;

    /** Layout asset for {@code @layout/fragment_absen_manual} */
    public static int fragment_absen_manual=0x7f0d0051;

    /** Layout asset for {@code @layout/fragment_absen_manual_form} */
    public static int fragment_absen_manual_form=0x7f0d0052;

    /** Layout asset for {@code @layout/fragment_absen_manual_index} */
    public static int fragment_absen_manual_index=0x7f0d0053;

    /** Layout asset for {@code @layout/fragment_cuti_form} */
    public static int fragment_cuti_form=0x7f0d0054;

    /** Layout asset for {@code @layout/fragment_cuti_index} */
    public static int fragment_cuti_index=0x7f0d0055;

    /** Layout asset for {@code @layout/fragment_dashboard_admin} */
    public static int fragment_dashboard_admin=0x7f0d0056;

    /** Layout asset for {@code @layout/fragment_dashboard_it} */
    public static int fragment_dashboard_it=0x7f0d0057;

    /** Layout asset for {@code @layout/fragment_dashboard_manager} */
    public static int fragment_dashboard_manager=0x7f0d0058;

    /** Layout asset for {@code @layout/fragment_dashboard_pegawai} */
    public static int fragment_dashboard_pegawai=0x7f0d0059;

    /** Layout asset for {@code @layout/fragment_dashboard_sdm} */
    public static int fragment_dashboard_sdm=0x7f0d005a;

    /** Layout asset for {@code @layout/fragment_dashboard_supervisor} */
    public static int fragment_dashboard_supervisor=0x7f0d005b;

    /** Layout asset for {@code @layout/fragment_izin_form} */
    public static int fragment_izin_form=0x7f0d005c;

    /** Layout asset for {@code @layout/fragment_izin_index} */
    public static int fragment_izin_index=0x7f0d005d;

    /** Layout asset for {@code @layout/fragment_lembur_form} */
    public static int fragment_lembur_form=0x7f0d005e;

    /** Layout asset for {@code @layout/fragment_lembur_index} */
    public static int fragment_lembur_index=0x7f0d005f;

    /** Layout asset for {@code @layout/fragment_log_absen} */
    public static int fragment_log_absen=0x7f0d0060;

    /** Layout asset for {@code @layout/fragment_my_attendance} */
    public static int fragment_my_attendance=0x7f0d0061;

    /** Layout asset for {@code @layout/fragment_notification} */
    public static int fragment_notification=0x7f0d0062;

    /** Layout asset for {@code @layout/fragment_profile} */
    public static int fragment_profile=0x7f0d0063;

    /** Layout asset for {@code @layout/fragment_rekap_absen} */
    public static int fragment_rekap_absen=0x7f0d0064;

    /** Layout asset for {@code @layout/fragment_ubah_password} */
    public static int fragment_ubah_password=0x7f0d0065;

    /** Layout asset for {@code @layout/item_absen_harian} */
    public static int item_absen_harian=0x7f0d0068;

    /** Layout asset for {@code @layout/item_absen_manual} */
    public static int item_absen_manual=0x7f0d0069;

    /** Layout asset for {@code @layout/item_absen_manual_row} */
    public static int item_absen_manual_row=0x7f0d006a;

    /** Layout asset for {@code @layout/item_cuti} */
    public static int item_cuti=0x7f0d006b;

    /** Layout asset for {@code @layout/item_cuti_row} */
    public static int item_cuti_row=0x7f0d006c;

    /** Layout asset for {@code @layout/item_detail_absen_row} */
    public static int item_detail_absen_row=0x7f0d006d;

    /** Layout asset for {@code @layout/item_info} */
    public static int item_info=0x7f0d006e;

    /** Layout asset for {@code @layout/item_izin} */
    public static int item_izin=0x7f0d006f;

    /** Layout asset for {@code @layout/item_izin_row} */
    public static int item_izin_row=0x7f0d0070;

    /** Layout asset for {@code @layout/item_lembur} */
    public static int item_lembur=0x7f0d0071;

    /** Layout asset for {@code @layout/item_lembur_row} */
    public static int item_lembur_row=0x7f0d0072;

    /** Layout asset for {@code @layout/item_log_absen_log} */
    public static int item_log_absen_log=0x7f0d0073;

    /** Layout asset for {@code @layout/item_log_absen_user} */
    public static int item_log_absen_user=0x7f0d0074;

    /** Layout asset for {@code @layout/item_notification} */
    public static int item_notification=0x7f0d0075;

    /** Layout asset for {@code @layout/item_rekap_absen_user} */
    public static int item_rekap_absen_user=0x7f0d0076;

    /** Layout asset for {@code @layout/item_rekap_harian} */
    public static int item_rekap_harian=0x7f0d0077;

    /** Layout asset for {@code @layout/item_row_tabel} */
    public static int item_row_tabel=0x7f0d0078;

    /** Layout asset for {@code @layout/item_slipgaji} */
    public static int item_slipgaji=0x7f0d0079;

    /** Layout asset for {@code @layout/item_user} */
    public static int item_user=0x7f0d007a;

    private layout() {}
  }

  /** Menu resources */
  public static final class menu {
    /** Menu asset for {@code @menu/bottom_nav_menu} */
    public static int bottom_nav_menu=0x7f0f0000;

    private menu() {}
  }

  /** Mipmap resources */
  public static final class mipmap {
    /** Mipmap asset for {@code @mipmap/ic_launcher} */
    public static int ic_launcher=0x7f100000;

    /** Mipmap asset for {@code @mipmap/ic_launcher_foreground} */
    public static int ic_launcher_foreground=0x7f100001;

    /** Mipmap asset for {@code @mipmap/ic_launcher_round} */
    public static int ic_launcher_round=0x7f100002;

    private mipmap() {}
  }

  /** String resources */
  public static final class string {
    /** String asset for {@code @string/app_name} */
    public static int app_name=0x7f12001c;

    /** String asset for {@code @string/gcm_defaultSenderId} */
    public static int gcm_defaultSenderId=0x7f120048;

    /** String asset for {@code @string/google_api_key} */
    public static int google_api_key=0x7f120049;

    /** String asset for {@code @string/google_app_id} */
    public static int google_app_id=0x7f12004a;

    /** String asset for {@code @string/google_crash_reporting_api_key} */
    public static int google_crash_reporting_api_key=0x7f12004b;

    /** String asset for {@code @string/google_storage_bucket} */
    public static int google_storage_bucket=0x7f12004c;

    /** String asset for {@code @string/label_corp} */
    public static int label_corp=0x7f120050;

    /** String asset for {@code @string/label_divisi} */
    public static int label_divisi=0x7f120051;

    /** String asset for {@code @string/label_jabatan} */
    public static int label_jabatan=0x7f120052;

    /** String asset for {@code @string/label_nama} */
    public static int label_nama=0x7f120053;

    /** String asset for {@code @string/label_nip} */
    public static int label_nip=0x7f120054;

    /** String asset for {@code @string/label_periode} */
    public static int label_periode=0x7f120055;

    /** String asset for {@code @string/pilih_divisi} */
    public static int pilih_divisi=0x7f1200c0;

    /** String asset for {@code @string/pilih_lokasi} */
    public static int pilih_lokasi=0x7f1200c1;

    /** String asset for {@code @string/pilih_pegawai} */
    public static int pilih_pegawai=0x7f1200c2;

    /** String asset for {@code @string/project_id} */
    public static int project_id=0x7f1200c4;

    private string() {}
  }

  /** Style resources */
  public static final class style {
    /** style asset for {@code @style/Theme.XSApp} */
    public static int Theme_XSApp=0x7f13027c;

    /** style asset for {@code @style/Theme.XSApp.Splash} */
    public static int Theme_XSApp_Splash=0x7f13027d;

    private style() {}
  }

  /** XML resources */
  public static final class xml {
    /** XML asset for {@code @xml/backup_rules} */
    public static int backup_rules=0x7f150000;

    /** XML asset for {@code @xml/data_extraction_rules} */
    public static int data_extraction_rules=0x7f150001;

    /** XML asset for {@code @xml/file_paths} */
    public static int file_paths=0x7f150002;

    /** XML asset for {@code @xml/provider_paths} */
    public static int provider_paths=0x7f150003;

    private xml() {}
  }
}
